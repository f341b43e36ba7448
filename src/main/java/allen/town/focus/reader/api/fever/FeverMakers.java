/*
 * Mutable holder for a marker with an id, a mark and an as value. The constructor sets those three
 * fields; before stays null until setBefore is called.
 */
package allen.town.focus.reader.api.fever;

import androidx.annotation.Keep;

@Keep
public class FeverMakers {
    private String before;
    private String id;
    private String mark;
    private String as;

    public FeverMakers(String id, String mark, String as) {
        this.id = id;
        this.mark = mark;
        this.as = as;
    }

    public String getAs() {
        return this.as;
    }

    public String getBefore() {
        return this.before;
    }

    public String getId() {
        return this.id;
    }

    public String getMark() {
        return this.mark;
    }

    public void setAs(String as) {
        this.as = as;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }
}
