package allen.town.focus.reader.api.mercury;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an HTML page whose response named no charset: the page's own meta charset decides, the
 * given default otherwise.
 */
public class CharsetHtmlReader {

	private static final Pattern META_CHARSET = Pattern.compile(
			"<meta[^>]+charset\\s*=\\s*[\"']?([A-Za-z0-9_\\-:.]+)", Pattern.CASE_INSENSITIVE);

	public static String readToString(InputStream in, String defaultCharset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8 * 1024];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		byte[] bytes = out.toByteArray();
		// The meta tag is ASCII, so the head can be searched before the charset is known.
		String head = new String(bytes, 0, Math.min(bytes.length, 4096), "ISO-8859-1");
		Matcher matcher = META_CHARSET.matcher(head);
		String charset = defaultCharset;
		if (matcher.find() && Charset.isSupported(matcher.group(1))) {
			charset = matcher.group(1);
		}
		return new String(bytes, charset);
	}
}
