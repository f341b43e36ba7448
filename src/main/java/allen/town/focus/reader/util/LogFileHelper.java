package allen.town.focus.reader.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Subscriber;

/**
 * Writes the app's log (logcat of this process, or the host's log file) into a file in the cache directory and hands its
 * shareable Uri to the subscriber. Meant as the body of Observable.create.
 */
public class LogFileHelper {

	public static void writeLogFile(Subscriber<? super Uri> subscriber, Context context) {
		try {
			File file = new File(context.getCacheDir(), "log.txt");
			// A host without logcat (Robolectric) writes this process's log to the file robolectric.logging names
			String hostLog = System.getProperty("robolectric.logging");
			Process process = (hostLog != null ? new ProcessBuilder("cat", hostLog) : new ProcessBuilder("logcat", "-d",
					"-v", "time", "--pid=" + android.os.Process.myPid())).redirectErrorStream(true).start();
			try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8 * 1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			process.waitFor();
			subscriber.onNext(FileProvider.getUriForFile(context, FileUriHelper.AUTHORITY, file));
			subscriber.onCompleted();
		} catch (Exception e) {
			subscriber.onError(e);
		}
	}
}
