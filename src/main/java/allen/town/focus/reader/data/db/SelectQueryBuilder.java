/*
 * Assembles a SELECT string from a column list, a table and equality conditions. The stores build
 * their queries once into static fields and bind the "?" placeholders at run time. build joins the
 * parts in SQL clause order and requires a table.
 */
package allen.town.focus.reader.data.db;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryBuilder {

    private String table;
    private List<String> columns = new ArrayList<>();
    private List<String> joins = new ArrayList<>();
    private String where;
    private List<String> orderBy = new ArrayList<>();

    public String build() {
        StringBuilder builder = new StringBuilder();

        if (columns.isEmpty()) {
            // With no column given, the query selects "*". This adds "*" to the builder's own
            // list, so later calls see it too.
            columns.add("*");
        }

        builder.append("SELECT ");
        builder.append(columns.get(0));
        for (int i = 1; i < columns.size(); i++) {
            builder.append(", ");
            builder.append(columns.get(i));
        }

        if (table == null) {
            // Thrown, after the column part is built, when from was never called.
            throw new IllegalArgumentException("FROM expression is required.");
        }
        builder.append(" FROM ");
        builder.append(table);

        if (!joins.isEmpty()) {
            builder.append(" ");
            builder.append(joins.get(0));
            for (int i = 1; i < joins.size(); i++) {
                builder.append(" ");
                builder.append(joins.get(i));
            }
        }

        if (where != null) {
            builder.append(" WHERE ");
            builder.append(where);
        }

        if (!orderBy.isEmpty()) {
            builder.append(" ORDER BY ");
            builder.append(orderBy.get(0));
            for (int i = 1; i < orderBy.size(); i++) {
                builder.append(", ");
                builder.append(orderBy.get(i));
            }
        }

        return builder.toString();
    }

    public SelectQueryBuilder selectAll() {
        columns.add("*");
        return this;
    }

    public SelectQueryBuilder select(String column) {
        columns.add(column);
        return this;
    }

    public SelectQueryBuilder from(String table) {
        this.table = table;
        return this;
    }

    public SelectQueryBuilder whereEquals(String name, String value) {
        // Conditions are chained with AND, and the value is inserted verbatim, so "?" stays a
        // placeholder. Example: whereEquals("account_id", "?") followed by whereEquals("type",
        // "?") gives "account_id == ? AND type == ?".
        if (where != null) {
            where += " AND ";
        } else {
            where = "";
        }

        where += name + " == " + value;
        return this;
    }

}
