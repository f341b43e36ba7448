package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * Content of a login reply.
 */
@Keep
public class TTRSSLoginResult {
    private String session_id;

    public String getSession_id() {
        return session_id;
    }
}
