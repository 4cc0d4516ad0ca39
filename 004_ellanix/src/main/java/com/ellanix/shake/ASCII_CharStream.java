package com.ellanix.shake;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

// The chars a Shake script is read from, for ShakeScriptParserTokenManager. STATIC, as the
// manager calls it: making one sets up the one stream. It keeps the chars of the token being
// matched, with the line and column of each, so that the manager can back up over them.
public class ASCII_CharStream {

	static Reader inputStream;
	static char buffer[];		// chars from the last token's end on
	static int bufline[];		// line and column of each of them
	static int bufcolumn[];
	static int available;		// chars held in buffer
	static int bufpos;		// the last char handed out, -1 before the first
	static int tokenBegin;		// the first char of the current token
	static int line, column;	// where the next char of the input stands

	public ASCII_CharStream(Reader dstream, int startline, int startcolumn) {
		inputStream = dstream;
		line = startline;
		column = startcolumn;
		buffer = new char[256];
		bufline = new int[256];
		bufcolumn = new int[256];
		bufline[0] = startline;		// where an empty input ends
		bufcolumn[0] = startcolumn;
		available = 0;
		bufpos = -1;
		tokenBegin = 0;
	}

	// the next char; end of input is an IOException
	public static char readChar() throws IOException {
		if (bufpos + 1 < available)	// backed up over
			return buffer[++bufpos];

		int c = inputStream.read();
		if (c < 0)
			throw new EOFException();

		if (available == buffer.length) {
			char nb[] = new char[2 * available];
			int nl[] = new int[2 * available];
			int nc[] = new int[2 * available];
			System.arraycopy(buffer, 0, nb, 0, available);
			System.arraycopy(bufline, 0, nl, 0, available);
			System.arraycopy(bufcolumn, 0, nc, 0, available);
			buffer = nb;
			bufline = nl;
			bufcolumn = nc;
		}
		buffer[available] = (char)c;
		bufline[available] = line;
		bufcolumn[available] = column;
		bufpos = available++;

		if (c == '\n') {
			line++;
			column = 1;
		} else
			column++;
		return (char)c;
	}

	// the first char of the next token
	public static char BeginToken() throws IOException {
		if (bufpos > 0) {	// drop the chars before the last token's last one
			available -= bufpos;
			System.arraycopy(buffer, bufpos, buffer, 0, available);
			System.arraycopy(bufline, bufpos, bufline, 0, available);
			System.arraycopy(bufcolumn, bufpos, bufcolumn, 0, available);
			bufpos = 0;
		}
		try {
			char c = readChar();
			tokenBegin = bufpos;
			return c;
		} catch (IOException e) {
			// the end of input stands at the last char
			tokenBegin = bufpos = Math.max(bufpos, 0);
			throw e;
		}
	}

	// the chars of the current token
	public static String GetImage() {
		return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
	}

	public static int getBeginLine() {
		return bufline[tokenBegin];
	}

	public static int getBeginColumn() {
		return bufcolumn[tokenBegin];
	}

	public static int getEndLine() {
		return bufline[bufpos];
	}

	public static int getEndColumn() {
		return bufcolumn[bufpos];
	}

	// hands the last amount chars out again
	public static void backup(int amount) {
		bufpos -= amount;
	}

}
