/*
 * A bare holder with two public mutable fields, content and lead_image_url, and no logic.
 */
package allen.town.focus.reader.api;

import androidx.annotation.Keep;

@Keep
public class MercuryArticle {
    public String content;
    public String lead_image_url;
}
