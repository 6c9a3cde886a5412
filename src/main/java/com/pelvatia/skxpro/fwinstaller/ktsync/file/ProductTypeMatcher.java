package com.pelvatia.skxpro.fwinstaller.ktsync.file;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import app.ble.smart.KdcModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Product checks by model, and the helpers that save synced data to files and mail them.
 */
public class ProductTypeMatcher {
    /**
     * NDEF URI record prefixes, indexed by the identifier code in the first payload byte.
     */
    public static final String[] PREFIXES = {
        "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
        "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://",
        "ftp://", "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:",
        "sips:", "tftp:", "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://",
        "file://", "urn:epc:id:", "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:",
        "urn:nfc:"
    };

    /** Model names as the installer reads them from the serial number. */
    public static boolean isBaseModel(String model) {
        return "SKX5".equals(model);
    }

    public static boolean isVariantModel(String model) {
        return "SKXPRO".equals(model);
    }

    /** The installer names no third model, so none matches. */
    public static boolean isOtherVariantModel(String model) {
        return false;
    }

    /** The variant model reads the unsuffixed firmware tables and the alt serial rule. */
    public static boolean isAltProduct(KdcModel model) {
        return model == KdcModel.SKXPRO;
    }

    public static boolean isSupportedProduct(KdcModel model) {
        return model == KdcModel.SKXPRO || model == KdcModel.SKX5;
    }

    /** These models report only the extended (sled) battery level. */
    public static boolean isBatteryLevelUnsupported(KdcModel model) {
        return isSupportedProduct(model);
    }

    public static boolean supportsLanguage(KdcModel model) {
        return model != null && model != KdcModel.UNKNOWN;
    }

    public static boolean supportsMfiAuth(KdcModel model) {
        return model != null && model != KdcModel.UNKNOWN;
    }

    /** A reader that reports no firmware version cannot be told to reconnect. */
    public static boolean isAutoReconnectSupported(String firmwareVersion) {
        return firmwareVersion != null;
    }

    public static boolean isUsbSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public static String getSaveDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    /** The file name, relative to getSaveDirectory(), for data synced from the reader with this serial. */
    public static String buildFilePath(String serial) {
        return serial + ".txt";
    }

    /** Opens the file for appending; null when it cannot be opened. */
    public static Writer openWriter(Context context, String path) {
        try {
            File file = new File(getSaveDirectory(), path);
            file.getParentFile().mkdirs();
            return new FileWriter(file, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void appendToFile(Context context, String path, String text) {
        Writer writer = openWriter(context, path);
        if (writer != null) {
            try {
                writer.write(text);
            } catch (IOException e) {
                e.printStackTrace();
            }
            closeWriter(writer);
        }
    }

    public static void closeWriter(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Big-endian value of the bytes, e.g. 01 02 gives 258. */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** Mails the saved file at path (relative to getSaveDirectory()) through the user's mail app. */
    public static void sendEmail(Context context, String to, String cc, String subject, String text, String path) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(getSaveDirectory(), path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, subject));
    }
}
