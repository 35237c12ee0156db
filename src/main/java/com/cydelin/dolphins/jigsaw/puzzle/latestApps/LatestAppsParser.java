/*
 * Reads an XML list of promoted apps and fills the parallel lists appTitles, appIconLinks and
 * appMarketLinks that the grid adapter shows. parseXML feeds this SAX handler from the server
 * address first, then from a file under the app's files directory, then from a bundled asset. The
 * startElement and endElement callbacks collect one app per latestApp element and skip this app's
 * own package. When the root element carries firstInterstitial attributes, getIntertitialImageName
 * picks an image and stores a package name in shared preferences. loadInterstitialImage then loads
 * that image from a local cache or the server, scales it to the screen and notifies the ILoadImage
 * listener. A failed image download sets stopParse, so the later fallbacks are not parsed.
 */
package com.cydelin.dolphins.jigsaw.puzzle.latestApps;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingPhotos;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class LatestAppsParser extends DefaultHandler {

    /**
     * Static, so it is overwritten by every new instance's constructor.
     */
    public static String serverXMLLocation = "";
    final String SERVER_ADDRESS_PREFIX = "http://apps.example/content/LiveWallpapersAndBackgrounds/";
    /**
     * Set by parseXML to <files dir>/<package name>/<latestAppXMLLoc>, the fallback read when the
     * server cannot be parsed.
     */
    public static File file;
    /**
     * Static result of loadInterstitialImage, left scaled to the screen.
     */
    public static Bitmap interstitialBitmap;
    public String fbInterstitialOnStart, fbInterstitialOnExit;
    public ArrayList<HashMap<String, String>> appTitles = new ArrayList<HashMap<String, String>>();
    public ArrayList<String> appIconLinks = new ArrayList<String>();
    public ArrayList<String> appMarketLinks = new ArrayList<String>();
    String icon;
    String marketLink;
    String serverIntertitialIconLocation = "";
    /**
     * Kept equal to the list sizes; parseXML treats 0 as failure.
     */
    public int sizeOfLists = 0;
    Context context;
    /**
     * Holds the map from the most recent appTitle element; endElement adds it when the enclosing
     * latestApp closes.
     */
    HashMap<String, String> tempAppTitles;
    HashMap<String, String> firstInterstitialMetaData;
    boolean samePackageNameFound = false;
    boolean pesaInterstitialOn = false;
    /**
     * Set when the interstitial download fails, so parseXML's fallbacks close their stream instead
     * of parsing again.
     */
    boolean stopParse = false;
    private ILoadImage listener;

    public LatestAppsParser(Context context, ILoadImage listener) {
        this.context = context;
        this.listener = listener;
        serverXMLLocation = SERVER_ADDRESS_PREFIX + context.getString(R.string.latestAppXMLLoc);
        serverIntertitialIconLocation = SERVER_ADDRESS_PREFIX + "icons/";
        fbInterstitialOnStart = UIApplication.DEFAULT_FB_INTERSTITIAL_ON_START;
        fbInterstitialOnExit = UIApplication.DEFAULT_FB_INTERSTITIAL_ON_EXIT;
    }


    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Attributes named firstInterstitial... are all copied into firstInterstitialMetaData. Any
        // such attribute turns the local interstitial on and forces fbInterstitialOnStart to "no",
        // even if that attribute was given.
        if (qName.equalsIgnoreCase("latestApps")) {
            // a new document: drop what an earlier, failed parse had read
            appTitles.clear();
            appIconLinks.clear();
            appMarketLinks.clear();
            sizeOfLists = 0;
            samePackageNameFound = false;
            firstInterstitialMetaData = new HashMap<String, String>();
            if (attributes.getValue("fbInterstitialOnStart") != null) {
                fbInterstitialOnStart = attributes.getValue("fbInterstitialOnStart");
            }


            if (attributes.getValue("fbInterstitialOnExit") != null) {
                fbInterstitialOnExit = attributes.getValue("fbInterstitialOnExit");
            }

            for (int i = 0; i < attributes.getLength(); i++) {
                if (attributes.getQName(i).startsWith("firstInterstitial")) {
                    firstInterstitialMetaData.put(
                            attributes.getQName(i),
                            attributes.getValue(attributes.getQName(i)));
                    pesaInterstitialOn = true;

                    //if local interstitial is on,
                    //  disable the interstitial on start of the app from fb
                    fbInterstitialOnStart = "no";
                }
            }
        } else if (qName.equalsIgnoreCase("latestApp")) {
            // Missing attributes become empty strings, so endElement can always take a substring
            // of marketLink.
            icon = (attributes.getValue("appIconLink") != null) ? attributes.getValue("appIconLink") : "";
            marketLink = (attributes.getValue("marketLink") != null) ? attributes.getValue("marketLink") : "";
        } else if (qName.equalsIgnoreCase("appTitle")) {
            // Each language attribute maps to its own value, or to the "en" value when its own is
            // empty. With en="Puzzle" and de="", the map gets de -> "Puzzle".
            tempAppTitles = new HashMap<String, String>();
            for (int i = 0; i < attributes.getLength(); i++) {
                String langForTitle =
                        (attributes.getValue(attributes.getQName(i)) != null
                                && !attributes.getValue(attributes.getQName(i)).equalsIgnoreCase(""))
                                ? attributes.getQName(i) : "en";
                tempAppTitles.put(
                        attributes.getQName(i),
                        attributes.getValue(langForTitle)
                );
            }

        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        if (qName.equalsIgnoreCase("latestApp")) {
            //add apps if its packagename is not equal to this app's package name

            if (!marketLink.substring(marketLink.lastIndexOf("=") + 1).equals(context.getPackageName())) {
                // The package is the text after the last '=': a link ending "?id=com.x" gives
                // "com.x". A link with no '=' is compared whole.
                appTitles.add(tempAppTitles);
                appIconLinks.add(icon);
                appMarketLinks.add(marketLink);
                sizeOfLists++;
            } else {
                samePackageNameFound = true;
            }

        } else if (qName.equalsIgnoreCase("latestApps")) {
            // If this app's package never appeared, the last app is dropped instead, so the lists
            // end one shorter than the number of latestApp elements either way.
            if (!samePackageNameFound) {
                appTitles.remove(appTitles.size() - 1);
                appIconLinks.remove(appIconLinks.size() - 1);
                appMarketLinks.remove(appMarketLinks.size() - 1);
                sizeOfLists--;
            }
        }

    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
    }

    /**
     * Synchronized because every parse writes the same instance lists and flags. Returns 1 for the
     * server, 2 for the cached file or 3 for the asset. It throws when no apps were collected.
     */
    public synchronized Integer parseXML(Context context) throws Exception {
        int result = 1;

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        ParserAdapter pa = new ParserAdapter(sp.getParser());
        pa.setContentHandler(this);
        // external entities are never resolved
        pa.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        File mainDir = context.getFilesDir();
        // The files are kept under a subfolder named after the package inside the app's private
        // files directory.
        File subdir = new File(mainDir.getAbsolutePath() + File.separator + context.getPackageName());
        if (!subdir.exists()) {
            subdir.mkdirs();
        }
        file = new File(subdir, context.getString(R.string.latestAppXMLLoc));
        try {
            InputSource source = new InputSource(new URL(serverXMLLocation).openStream());
            source.setEncoding("UTF-8");
            // Any failure here, including the IOException rethrown by loadInterstitialImage, drops
            // to the cached file. If the server parse succeeds but the image download fails,
            // stopParse skips the file parse and pesaInterstitialOn is false, so the method
            // returns 2 with the server's lists.
            pa.parse(source);

            if (pesaInterstitialOn) {
                String intertitialImageName = getIntertitialImageName(context, firstInterstitialMetaData);
                loadInterstitialImage(context, intertitialImageName);
            }

            result = 1;
        } catch (Exception e) {
            try {
                InputSource source = new InputSource(new FileInputStream(file));
                source.setEncoding("UTF-8");
                if (!stopParse)
                    pa.parse(source);
                else
                    source.getByteStream().close();

                if (pesaInterstitialOn) {
                    String intertitialImageName = getIntertitialImageName(context, firstInterstitialMetaData);
                    loadInterstitialImage(context, intertitialImageName);
                }

                result = 2;
            } catch (Exception e1) {
                // Last resort: the asset shipped with the app. If it cannot be opened, the stream
                // stays null and parsing the empty source throws out of parseXML.
                InputStream xmlStream = null;
                AssetManager am = context.getAssets();
                try {
                    xmlStream = am.open(context.getString(R.string.defaultLatestAppXMLLoc));
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                InputSource source = new InputSource(xmlStream);
                source.setEncoding("UTF-8");
                if (!stopParse)
                    pa.parse(source);
                else if (xmlStream != null)
                    xmlStream.close();
                result = 3;
            }
        }

        // Reached only after one of the sources completed, so an empty result is reported as an
        // exception rather than a code.
        if (sizeOfLists == 0) {
            result = -1;
            throw new Exception();
        }

        return result;
    }

    /**
     * Returns the file name after the last '/' of the chosen icon link and commits the matching
     * package name as interstitialAdPackageName. When the main interstitial promotes this app
     * itself, the Alt icon and market link are used instead.
     */
    String getIntertitialImageName(Context context, HashMap<String, String> firstInterstitialMetaData) {
        String imageName;
        if (firstInterstitialMetaData != null) {

            if (context.getPackageName().equalsIgnoreCase(
                    firstInterstitialMetaData.get("firstInterstitialMarketLink")
                            .substring(firstInterstitialMetaData.get("firstInterstitialMarketLink")
                                    .lastIndexOf("=") + 1)))
            {
                imageName = firstInterstitialMetaData.get("firstInterstitialAltIconLink")
                                .substring(firstInterstitialMetaData.get("firstInterstitialAltIconLink")
                                        .lastIndexOf("/") + 1);
                UIApplication.editor.putString(
                        "interstitialAdPackageName",
                        firstInterstitialMetaData.get("firstInterstitialAltMarketLink")
                                .substring(firstInterstitialMetaData.get("firstInterstitialAltMarketLink")
                                        .lastIndexOf("=") + 1)
                );
            } else {
                imageName = firstInterstitialMetaData.get("firstInterstitialIconLink")
                                .substring(firstInterstitialMetaData.get("firstInterstitialIconLink")
                                        .lastIndexOf("/") + 1);
                UIApplication.editor.putString(
                        "interstitialAdPackageName",
                        firstInterstitialMetaData.get("firstInterstitialMarketLink")
                                .substring(firstInterstitialMetaData.get("firstInterstitialMarketLink")
                                        .lastIndexOf("=") + 1)
                );
            }
            UIApplication.editor.commit();
        } else {
            imageName = "";
        }
        return imageName;
    }

    void loadInterstitialImage(Context context, String imageName) throws Exception {
        File mainDir = context.getFilesDir();
        // Images are cached as <files dir>/<package name>/interstitial/<imageName>; once a file
        // exists, the server is not asked again for that name.
        File interstitialDir = new File(mainDir.getAbsolutePath()
                + File.separator + context.getPackageName() + File.separator + "interstitial");

        if (!interstitialDir.exists()) {
            interstitialDir.mkdirs();
        }
        File interstitialImageFile = new File(interstitialDir, imageName);
        if (interstitialImageFile.exists()) {
            //get the cached icon from <files dir>/<package name>/interstitial
            interstitialBitmap = BitmapFactory.decodeFile(interstitialImageFile.getAbsolutePath());
        } else {

            //get the latest icon from the server
            try {
                interstitialBitmap = BitmapFactory.decodeStream((InputStream) new URL(serverIntertitialIconLocation + imageName).getContent());
            } catch (IOException e) {
                // Marks the state for parseXML before rethrowing, so its fallbacks do not parse
                // again or load the image.
                stopParse = true;
                pesaInterstitialOn = false;
                throw new IOException();
            }
            //save to <files dir>/<package name>/interstitial

            if (interstitialBitmap != null) {
                // Very narrow screens store a square of four fifths of the width; at width 240
                // that is 192 px.
                if (UIApplication.screenWidth < 288) {
                    interstitialBitmap = ScalingPhotos.scaleBitmapToDimension(context,
                            interstitialBitmap,
                            UIApplication.screenWidth * 4 / 5,
                            UIApplication.screenWidth * 4 / 5);
                }
                saveImageFromServer(context, interstitialBitmap, interstitialImageFile);
            }
        }

        if (interstitialBitmap != null) {
            // The margin in dp grows with screen diagonal: under 5 inches 10, from 5 up to 8
            // inches 50, and 8 or more 200.
            int minimumDpFromEachScreenSide = 0;

            if (UIApplication.screenInches >= 5.0f && UIApplication.screenInches < 8.0f) {
                minimumDpFromEachScreenSide = 50;
            } else if (UIApplication.screenInches >= 8.0f) {
                minimumDpFromEachScreenSide = 200;
            } else {
                minimumDpFromEachScreenSide = 10;
            }


            // The square side is the shorter screen side minus the margin converted to pixels
            // once. Example: 1080x1920, 6 inches, density 3 gives 1080 - 150 = 930 px.
            if(UIApplication.screenHeight >= UIApplication.screenWidth){
                interstitialBitmap = ScalingPhotos.scaleBitmapToDimension(context,
                        interstitialBitmap,
                        UIApplication.screenWidth - (int)(UIApplication.screenDensity * minimumDpFromEachScreenSide),
                        UIApplication.screenWidth - (int)(minimumDpFromEachScreenSide * UIApplication.screenDensity));
            } else {
                interstitialBitmap = ScalingPhotos.scaleBitmapToDimension(context,
                        interstitialBitmap,
                        UIApplication.screenHeight - (int)(UIApplication.screenDensity * minimumDpFromEachScreenSide),
                        UIApplication.screenHeight - (int)(minimumDpFromEachScreenSide * UIApplication.screenDensity));
            }
            // Called only when a bitmap was decoded, after it has been scaled.
            if (listener != null) {
                listener.onImageLoaded();
            }
        }

    }

    /**
     * Reads the whole response into memory, then decodes it. Returns null when the address is
     * malformed or the connection fails before the buffer is created.
     */
    public static Bitmap loadImageFromUrl(String url) {
        ByteArrayOutputStream out = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            is = (InputStream) new URL(url).getContent();
            bis = new BufferedInputStream(is, 8192);
            out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read;
            while ((read = bis.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            out.close();
            bis.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
        if (out == null) {
            return null;
        }
        byte[] data = out.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Writes the bitmap as PNG, which is lossless, so the quality argument has no effect.
     */
    void saveImageFromServer(Context context, Bitmap bitmap, File destFile) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        //create a file to write bitmap data
        destFile.createNewFile();
        //convert bitmap to byte array
        byte[] bitmapData = stream.toByteArray();
        //write the bytes in file
        FileOutputStream fos = new FileOutputStream(destFile);
        fos.write(bitmapData);
        fos.flush();
        fos.close();
    }

    /**
     * Reads one byte at a time. After each byte, the whole buffer read so far is written over
     * destFile, so the file ends holding the full response; the input is closed in finally.
     */
    public static void saveXMLFromServer(Context context, String url, File destFile) throws Exception {

        InputStream is = new URL(url).openStream();

        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayBuffer baf = new ByteArrayBuffer(5000);

        try {
            while (true) {
                int current = bis.read();
                if (current == -1) {
                    break;
                } else {
                    //write the bytes in file
                    baf.append((byte) current);
                    FileOutputStream fos = new FileOutputStream(destFile);
                    fos.write(baf.toByteArray());
                    fos.flush();
                    fos.close();
                }
            }
        } finally {
            bis.close();
        }


    }

    /**
     * Implemented by the caller to learn when interstitialBitmap is ready.
     */
    public interface ILoadImage {
        void onImageLoaded();
    }

}
