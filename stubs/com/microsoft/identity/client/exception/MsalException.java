// Stand-in for the Microsoft Authentication Library (sign-in needs Microsoft's servers, which are not here).
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
}
