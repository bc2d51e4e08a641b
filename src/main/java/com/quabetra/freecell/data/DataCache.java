/*
 * Keeps one file in the app's private files folder and turns its bytes into a subclass's data. A
 * subclass names the file and either supplies a SAX handler, which onParseLoadedBytes runs over
 * the bytes and then passes to onContentParsed, or overrides onParseLoadedBytes for its own
 * format. LoadFromCache reads the whole file and parses it on the calling thread. save overwrites
 * the file and then calls onSaveInstance, and delete removes the file.
 */
package com.quabetra.freecell.data;

import android.content.Context;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.QuabetraApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A cache kept in one file of the app's files folder. By default the file is XML, read with the
 * subclass's SAX handler; a subclass with another format overrides onParseLoadedBytes.
 */
public abstract class DataCache {

    protected abstract String TAG();

    protected abstract String getFilename();

    public abstract DefaultHandler getParser();

    public abstract void onContentParsed(Object content);

    /**
     * Called after save(), so that the saved instance can take the place of the shared one.
     */
    protected void onSaveInstance() {
    }

    protected void onParseLoadedBytes(byte[] content)
            throws ParserConfigurationException, SAXException, IOException {
        // With no handler nothing is parsed and onContentParsed is not called, so the subclass's
        // data keeps what it held before.
        DefaultHandler handler = getParser();
        if (handler != null) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handlers match on localName, which only a namespace-aware parser fills in.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new ByteArrayInputStream(content), handler);
            // The handler itself is passed on, so onContentParsed reads whatever the handler
            // gathered during the parse.
            onContentParsed(handler);
        }
    }

    /**
     * Reads the file, if there is one, and parses it before returning.
     */
    protected void LoadFromCache() {
        File file = QuabetraApp.getAppContext().getFileStreamPath(getFilename());
        // With no file, as before the first save or after delete, the data stays as it is.
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file length, and readFully either fills all of it or
            // throws.
            byte[] content = new byte[(int) file.length()];
            in.readFully(content);
            onParseLoadedBytes(content);
        } catch (Exception e) {
            // Any read or parse failure is reported here and not passed on to the caller.
            Debugging.reportError(e);
        }
    }

    public synchronized void save(byte[] content) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        try (OutputStream out = QuabetraApp.getAppContext().openFileOutput(getFilename(), Context.MODE_PRIVATE)) {
            out.write(content);
        }
        // This runs only after the write has finished; a failing write throws before it is
        // reached.
        onSaveInstance();
    }

    public void delete() {
        QuabetraApp.getAppContext().deleteFile(getFilename());
    }
}
