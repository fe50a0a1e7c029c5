// Stand-in for me.angrybyte.goose.ContentExtractor of Goose for Android (article extraction), which
// no registry here serves. Built on jsoup: it loads the page and takes its title (the longest part
// of <title> split at separators such as " | "), its meta description, the text of the element
// holding most of the paragraph text (after scripts, navigation, footers and the like are dropped),
// and its top image (og:image, twitter:image or image_src, else the first image in that element).
// With image fetching on, the top image is also downloaded into the cache folder and dropped if
// that fails.
package me.angrybyte.goose;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import me.angrybyte.goose.images.Image;

public class ContentExtractor {

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) Goose";
    private static final int TIMEOUT_MS = 10000;
    private static final int MIN_PARAGRAPH_LENGTH = 25;
    private static final Pattern TITLE_SEPARATORS = Pattern.compile(" [|\\-»:–—] ");
    private static final Pattern JUNK = Pattern.compile(
            "comment|sidebar|footer|menu|nav|share|social|advert|promo|related|cookie|banner",
            Pattern.CASE_INSENSITIVE);

    private final Configuration configuration;

    public ContentExtractor(Configuration configuration) {
        this.configuration = configuration;
    }

    /** Null when the page cannot be loaded. */
    public Article extractContent(String url) {
        Document doc;
        try {
            doc = Jsoup.connect(url).userAgent(USER_AGENT).timeout(TIMEOUT_MS).followRedirects(true).get();
        } catch (IOException e) {
            return null;
        }
        String title = title(doc);
        String description = meta(doc, "meta[name=description]", "meta[property=og:description]");

        doc.select("script, style, noscript, nav, header, footer, aside, form, iframe").remove();
        for (Element e : doc.select("[id], [class]")) {
            if (e != doc.body() && JUNK.matcher(e.id() + " " + e.className()).find()) {
                e.remove();
            }
        }
        Element top = topNode(doc);
        String text = top == null ? "" : text(top);
        return new Article(title, description, text, topImage(doc, top));
    }

    private static String title(Document doc) {
        String title = doc.title().trim();
        if (title.isEmpty()) {
            title = meta(doc, "meta[property=og:title]");
        }
        String longest = "";
        for (String part : TITLE_SEPARATORS.split(title)) {
            if (part.trim().length() > longest.length()) {
                longest = part.trim();
            }
        }
        return longest;
    }

    private static String meta(Document doc, String... selectors) {
        for (String selector : selectors) {
            Element e = doc.selectFirst(selector);
            if (e != null && !e.attr("content").trim().isEmpty()) {
                return e.attr("content").trim();
            }
        }
        return "";
    }

    /** Each paragraph scores its parent with its length and commas, and its grandparent half. */
    private static Element topNode(Document doc) {
        Map<Element, Double> scores = new HashMap<>();
        Element best = null;
        for (Element p : doc.select("p, pre")) {
            String text = p.text();
            if (text.length() < MIN_PARAGRAPH_LENGTH || p.parent() == null) {
                continue;
            }
            double score = 1 + text.split(",").length + Math.min(text.length() / 100, 3);
            Element parent = p.parent();
            scores.merge(parent, score, Double::sum);
            if (parent.parent() != null) {
                scores.merge(parent.parent(), score / 2, Double::sum);
            }
        }
        for (Map.Entry<Element, Double> e : scores.entrySet()) {
            if (best == null || e.getValue() > scores.get(best)) {
                best = e.getKey();
            }
        }
        return best;
    }

    private static String text(Element top) {
        StringBuilder sb = new StringBuilder();
        for (Element p : top.select("p, pre")) {
            String text = p.text().trim();
            if (text.length() >= MIN_PARAGRAPH_LENGTH) {
                sb.append(sb.length() == 0 ? "" : "\n\n").append(text);
            }
        }
        return sb.toString();
    }

    private Image topImage(Document doc, Element top) {
        String src = "";
        for (Element e : doc.select("meta[property=og:image], meta[name=twitter:image], link[rel=image_src]")) {
            src = e.hasAttr("content") ? e.absUrl("content") : e.absUrl("href");
            if (!src.isEmpty()) {
                break;
            }
        }
        if (src.isEmpty() && top != null) {
            Element img = top.selectFirst("img[src]");
            src = img == null ? "" : img.absUrl("src");
        }
        if (src.isEmpty() || (configuration.enableImageFetching && !fetch(src))) {
            return null;
        }
        return new Image(src);
    }

    private boolean fetch(String src) {
        File file = new File(configuration.cacheDirectory, Integer.toHexString(src.hashCode()));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(Jsoup.connect(src).userAgent(USER_AGENT).timeout(TIMEOUT_MS)
                    .ignoreContentType(true).maxBodySize(0).execute().bodyAsBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
