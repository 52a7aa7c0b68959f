package base.screen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a resource that holds one KEY=VALUE entry a line. With utf8 the values are UTF-8; without
 * it each byte is one character.
 */
public class ResourceReader
{
	private String text = "\n";

	public ResourceReader(String path, boolean utf8)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try
		{
			InputStream in = getClass().getResourceAsStream(path);
			int b;
			while ((b = in.read()) != -1)
			{
				bytes.write(b);
			}
			in.close();

			byte[] data = bytes.toByteArray();
			if (utf8)
			{
				text = "\n" + new String(data, "UTF-8");
			}
			else
			{
				char[] chars = new char[data.length];
				for (int i = 0; i < data.length; i++)
				{
					chars[i] = (char) (data[i] & 0xFF);
				}
				text = "\n" + new String(chars);
			}
		}
		catch (Exception ex)
		{
			// A missing resource reads as empty, so every key gives its default.
		}
	}

	public String readString(String key)
	{
		// Every line, the first included, follows a line break.
		int start = text.indexOf("\n" + key + "=");
		if (start == -1)
			return null;

		start += key.length() + 2;
		int end = text.indexOf('\n', start);
		if (end == -1)
			end = text.length();
		if (end > start && text.charAt(end - 1) == '\r')
			end--;
		return text.substring(start, end);
	}

	public int readInt(String key, int defaultValue)
	{
		String value = readString(key);
		if (value == null)
			return defaultValue;
		return Integer.parseInt(value.trim());
	}
}
