/*
 * Saves and loads one Gson-serialized object in a file; the String overloads wrap the path in a
 * File and delegate. Loading yields null when the file is missing or cannot be opened, while a
 * parse failure propagates after the reader is closed. Saving reports success as a boolean and
 * only logs I/O errors.
 */
package com.welreno.tango.player.utilities;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public class Json {

    public static <T> T fromFile(File file, Type modelType) {
        T data = null;

        if (file.exists()) {
            FileInputStream fileInputStream;
            try {
                fileInputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);

            try {
                Gson gson = new Gson();
                data = gson.fromJson(inputStreamReader, modelType);
            } finally {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    public static <T> T fromFile(String filePath, Type modelType) {
        File asFile = new File(filePath);
        return fromFile(asFile, modelType);
    }


    public static <T> boolean toFile(File file, T data) {
        // True only once the bytes were written and the stream closed; any existing file is
        // overwritten, and a path that cannot be opened, such as one in a missing directory,
        // yields false.
        boolean writtenSuccessfully = false;
        Gson gson = new Gson();
        String json = gson.toJson(data);

        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(json.getBytes());
            outputStream.close();
            writtenSuccessfully = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return writtenSuccessfully;
    }

    public static <T> boolean toFile(String filePath, T data) {
        File asFile = new File(filePath);
        return toFile(asFile, data);
    }

}
