// Stand-in for the maker's purchase module (not available): the error a purchase or order query ends with.
package allen.town.focus_purchase.iap;

public class SupporterException extends Exception {
    public SupporterException(String message) {
        super(message);
    }
}
