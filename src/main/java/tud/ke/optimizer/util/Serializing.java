package tud.ke.optimizer.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Properties;

/**
 * Turns a configuration into one command-line argument and back. The URL-safe Base64 alphabet
 * without padding holds no character that a shell, or the double-quoted echo that writes a job
 * file, would change.
 */
public class Serializing {

	public static String toString(Properties props) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			props.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
	}

	public static Properties fromString(String serialized) {
		Properties props = new Properties();
		try {
			props.load(new ByteArrayInputStream(Base64.getUrlDecoder().decode(serialized)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return props;
	}
}
