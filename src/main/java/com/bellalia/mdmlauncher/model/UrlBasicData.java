/*
 * Holds a bookmark's URL, title and icon for display in a BookmarkItemView. setUrl also resets the
 * title to the URL. refresh then fetches the page with blocking network I/O, takes the page's
 * title and downloads its favicon, falling back to a coloured first-letter bitmap drawn by
 * textAsBitmap. The refreshed flag makes a successful refresh run only once per object, and
 * SetDataRunnable copies a title and bitmap into the view's text and image widgets.
 */
package com.bellalia.mdmlauncher.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bellalia.mdmlauncher.ui.BookmarkItemView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlBasicData {
    static Logger log = LoggerFactory.getLogger(UrlBasicData.class);


    public BookmarkItemView bookmarkItemView;
    String url;
    String title;
    Bitmap favIcon = null;
    /**
     * Set only at the end of a refresh that reached its last step, so a refresh that threw early
     * is repeated on the next call.
     */
    boolean refreshed = false;
    private Activity activity;


    /**
     * refresh indexes this by the URL's first letter to choose the colour of the fallback letter
     * icon.
     */
    int[] colors = {
            Color.rgb(255,20,147),
            Color.RED,
            Color.rgb(255,69,0),
            Color.rgb(85,107,47),
            Color.CYAN,
            Color.MAGENTA,
            Color.rgb(75, 0, 130),
            Color.YELLOW,
            Color.CYAN,
            Color.GRAY,
    };




    public String getUrl() {
        return url;
    }

    /**
     * Setting the URL overwrites any earlier title, so setTitle must come afterwards to keep a
     * custom one.
     */
    public void setUrl(String url) {
        this.url = url;
        title = url;
    }

    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap getFavIcon() {
        return favIcon;
    }

    public void setFavIcon(Bitmap bmp) {
        this.favIcon = bmp;
    }


    public void refresh() {

        String title = "";
        Bitmap bmp = null;
        if (refreshed) {
            log.debug("webitem already refreshed... " + url);
            return;
        }


        try {
            log.debug("webitem starting refresh thread..." + url);
            String sampleURL = getUrl();

            if (!StringUtils.startsWith(sampleURL, "http")) {
                sampleURL = "http://" + sampleURL;
            }

            // favPath stays null when the page fetch throws, which skips the icon download; it is
            // "" when the page loads but has no usable icon element.
            String favPath = null;
            try {

                // connect to the url
                Document doc =
                        Jsoup.connect(sampleURL).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.152 Safari/537.36").get();

            title = doc.title();
                favPath = "";
            try {

                // Prefers the first head link whose href ends in .ico or .png, then a meta
                // itemprop=image; the jsoup "abs:" prefix resolves a relative path against the
                // page URL.
                Element eIcon = doc.head().select("link[href~=.*\\.(ico|png)]").first();
                if (eIcon != null) {
                    favPath = eIcon.attr("abs:href");

                } else {
                    eIcon = doc.head().select("meta[itemprop=image]").first();
                    if(eIcon != null) {
                        favPath = eIcon.attr("abs:content");
                    } else {
                        favPath = "";
                    }
                }


            } catch (Exception ex) {
                log.error("", ex);
            }

            } catch (Exception ex) {
                log.error("", ex);
            }


            // The title is replaced only when the page's title is non-empty; otherwise it stays
            // the URL set by setUrl.
            if (StringUtils.isNotEmpty(title))
                this.title = title;


            if (favPath != null) {
                try {
                    // An empty favPath makes new URL throw MalformedURLException, an IOException
                    // caught below, so bmp stays null and the letter icon is drawn.
                    URL iconUrl = new URL(favPath);
                    log.debug("favPath: " + favPath);
                    HttpURLConnection uc = (HttpURLConnection) iconUrl.openConnection();

                    byte[] arrayBytes = IOUtils.toByteArray(uc.getInputStream());
                    Bitmap icon = BitmapFactory.decodeByteArray(arrayBytes, 0, arrayBytes.length);

                    bmp = icon;
                } catch (IOException ex) {
                    log.error("", ex);
                }

            }

            if (bmp == null) {

                // no favicon: draw the first letter of the url instead
                String letter = StringUtils.upperCase(this.getUrl().substring(0, 1));

                // Worked values: "A" gives 0; "K" gives 10, then 1; "Z" gives 25, then 16, then 7.
                // A digit goes negative, e.g. "1" gives 49 - 65 = -16, and floorMod(-16, 10) is 4.
                int posLetter = letter.charAt(0) - 'A';
                if (posLetter > 9)
                    posLetter -= 9;
                if (posLetter > 9)
                    posLetter -= 9;
                if (posLetter < 0 || posLetter >= colors.length)
                    posLetter = Math.floorMod(posLetter, colors.length);


                bmp = textAsBitmap(letter, 20, colors[posLetter]);
            }
            this.log.debug("webitem before ui set..." + sampleURL);


            this.favIcon = bmp;

            refreshed = true;

        } catch (Exception ex) {
            log.error("", ex);
        }
    }




        public void refresh(Activity activity) {

        this.activity = activity;

        if (refreshed) {
            log.debug("webitem already refreshed... " + url);
            return;
        }
    }


    /**
     * The bitmap is as wide as the rounded text advance and as tall as ascent plus descent, with
     * the baseline placed at -ascent so the glyphs start at the top edge.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    /**
     * Running it sets the stored title on the view's text view and the stored bitmap on its image
     * view.
     */
    class SetDataRunnable implements Runnable{

        Bitmap bmp;
        String title;

        public SetDataRunnable(Bitmap bmp,  String title) {
            this.bmp = bmp;
            this.title = title;
        }

        @Override
        public void run() {
            bookmarkItemView.installedAppItemViewTextView.setText( this.title );
            bookmarkItemView.installedAppItemViewImageView.setImageBitmap(this.bmp);
            log.debug( "webitem after ui set..." + url );
        }
    }


}
