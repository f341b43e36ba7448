/*
 * Gives core controllers a shared reference to the application object.
 */
package allen.town.focus.reader.core;

import allen.town.focus.reader.MyApp;

abstract class CoreBase {
    protected MyApp app;

    CoreBase(MyApp app) {
        this.app = app;
    }
}
