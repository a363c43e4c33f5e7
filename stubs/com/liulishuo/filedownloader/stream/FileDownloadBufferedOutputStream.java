// Stands in for FileDownloader's com.liulishuo.filedownloader.stream.FileDownloadBufferedOutputStream (gone
// from the served 1.7.7): a buffered FileDownloadOutputStream on a RandomAccessFile, with its Creator.
package com.liulishuo.filedownloader.stream;

import com.liulishuo.filedownloader.util.FileDownloadHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDownloadBufferedOutputStream implements FileDownloadOutputStream {

    private final RandomAccessFile randomAccess;
    private final BufferedOutputStream out;

    FileDownloadBufferedOutputStream(File file) throws IOException {
        randomAccess = new RandomAccessFile(file, "rw");
        // Writes go through the buffer to the file's descriptor, at the file pointer seek() sets.
        out = new BufferedOutputStream(new FileOutputStream(randomAccess.getFD()));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flushAndSync() throws IOException {
        out.flush();
        randomAccess.getFD().sync();
    }

    @Override
    public void close() throws IOException {
        try {
            out.flush();
        } finally {
            randomAccess.close();
        }
    }

    @Override
    public void seek(long offset) throws IOException {
        out.flush();
        randomAccess.seek(offset);
    }

    @Override
    public void setLength(long newLength) throws IOException {
        out.flush();
        randomAccess.setLength(newLength);
    }

    public static class Creator implements FileDownloadHelper.OutputStreamCreator {

        @Override
        public FileDownloadOutputStream create(File file) throws IOException {
            return new FileDownloadBufferedOutputStream(file);
        }

        /** Seekable, so downloads can resume and FileDownloader may pre-allocate the file. */
        @Override
        public boolean supportSeek() {
            return true;
        }
    }
}
