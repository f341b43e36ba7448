package allen.town.focus_purchase.data.db;

import com.squareup.sqlbrite.BriteDatabase;

/**
 * The purchase module's store on the shared database. ReaderDatabase builds it; nothing in this
 * app reads or writes purchase rows, so it only keeps the database handle.
 */
public class PurchaseStore {

    private final BriteDatabase db;

    public PurchaseStore(BriteDatabase db) {
        this.db = db;
    }
}
