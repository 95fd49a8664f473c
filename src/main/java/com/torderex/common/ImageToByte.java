/*
 * Reads a whole file into memory and returns its bytes, writing a Base64 copy of them to test.txt
 * in the directory returned by MyClass.makeDir as a side effect. getByteArrayFromImage reads the
 * given path; getByteArrayFromImage1 reads the asset test.mp4 in the same way.
 */
package com.torderex.common;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.co.torderex.Base64;

public class ImageToByte {

    public byte[] getByteArrayFromImage(String filePath, Context ctx) throws FileNotFoundException, IOException {

        File file = new File(filePath);
        System.out.println(file.exists()+"!!");
        // A missing file throws FileNotFoundException here, before the output file is touched.
        FileInputStream fis=new FileInputStream(file);
        MyClass m=new MyClass();
        File cacheDir=m.makeDir(ctx);
        File file1 = new File(cacheDir+"", "test.txt" );
        if(!file1.exists())
            file1.createNewFile();
        // The file is opened without append, so test.txt is truncated and each call replaces the
        // previous Base64 copy.
        FileOutputStream myOutput = new FileOutputStream(file1);
        byte[] bytes = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Copies in 1 KB chunks; a 2500-byte file takes three reads of 1024, 1024 and 452 bytes.
        byte[] buf = new byte[1024];
        try {
            for (int readNum; (readNum = fis.read(buf)) != -1;) {
                //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
                bos.write(buf, 0, readNum);
                System.out.println("read " + readNum + " bytes,");
            }
            // If reading fails, bytes stays null and null is returned; if only the Base64 write
            // fails, the full bytes are still returned.
            bytes = bos.toByteArray();
            myOutput.write(Base64.encodeBytes(bytes).getBytes());
        } catch (IOException ex) {
            Log.d("error","error");
        }

        finally {
            if(fis!=null)
                fis.close();
            if(myOutput!=null)
                myOutput.close();
        }
        return bytes;
    }

    public byte[] getByteArrayFromImage1(String filePath, Context ctx) throws FileNotFoundException, IOException {

        // The source is the app asset test.mp4 rather than a file path; the rest mirrors
        // getByteArrayFromImage.
        InputStream inputStream = ctx.getAssets().open("test.mp4");
        MyClass m=new MyClass();
        File cacheDir=m.makeDir(ctx);
        File file1 = new File(cacheDir+"", "test.txt" );
        if(!file1.exists())
            file1.createNewFile();
        FileOutputStream myOutput = new FileOutputStream(file1);

        byte[] bytes = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            for (int readNum; (readNum = inputStream.read(buf)) != -1;) {
                //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
                bos.write(buf, 0, readNum);
                System.out.println("read " + readNum + " bytes,");
            }
            bytes = bos.toByteArray();
            myOutput.write(Base64.encodeBytes(bytes).getBytes());
        } catch (IOException ex) {
            Log.d("error","error");
        }

        finally {
            if(inputStream!=null)
                inputStream.close();
            if(myOutput!=null)
                myOutput.close();
        }
        return bytes;
    }
}
