// Stands in for the app's REST API backend: the catalogue part (poses, tags, filters, promotions, collections,
// post effects and the files their URLs name), read from a data folder. Not the app's code; see ApiServer.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalogue of one data folder. Every JSON file holds {"_comment": …, "items": […]} (config.json holds
 * plain keys); the text "{{base}}" in them is replaced with the server's base URL. Sizes the JSON declares for
 * files under {{base}}/files/ (scene file "size", sprite "size", watermark "image_size", scene_wrapper
 * "download_size_bytes") are set from the real files, so they always match what /files/ serves.
 */
final class Catalogue {
    static final String VISIBILITY_PUBLIC = "public";

    private final File dataDir;
    private final File filesDir;
    private final String filesUrl;
    final JsonObject config;
    final int pageSize;
    private final List<JsonObject> poses;
    private final List<JsonObject> removed;
    private final List<JsonObject> popular;
    private final List<JsonObject> featured;
    final List<JsonObject> tags;
    final List<JsonObject> filters;
    final List<JsonObject> promotions;
    final List<JsonObject> collections;
    final List<JsonObject> postEffects;
    final List<JsonObject> users;

    Catalogue(File dataDir, String baseUrl) throws IOException {
        this.dataDir = dataDir;
        this.filesDir = new File(dataDir, "files").getCanonicalFile();
        this.filesUrl = baseUrl + "/files/";
        String configText = read("config.json", baseUrl);
        config = configText == null ? new JsonObject() : JsonParser.parseString(configText).getAsJsonObject();
        pageSize = config.has("page_size") ? config.get("page_size").getAsInt() : 2;
        poses = items("poses.json", baseUrl);
        removed = items("removed.json", baseUrl);
        popular = items("popular.json", baseUrl);
        featured = items("featured.json", baseUrl);
        tags = items("tags.json", baseUrl);
        filters = items("filters.json", baseUrl);
        promotions = items("promotions.json", baseUrl);
        collections = items("collections.json", baseUrl);
        postEffects = items("post_effects.json", baseUrl);
        users = items("users.json", baseUrl);
        for (JsonObject pose : poses) {
            fillPoseSizes(pose);
        }
        for (JsonObject effect : postEffects) {
            for (JsonElement asset : array(effect, "watermark_assets")) {
                JsonObject a = asset.getAsJsonObject();
                Long size = localSize(string(a, "image"));
                if (size != null) {
                    a.addProperty("image_size", size);
                }
            }
        }
    }

    private String read(String name, String baseUrl) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return text.replace("{{base}}", baseUrl);
    }

    private List<JsonObject> items(String name, String baseUrl) throws IOException {
        List<JsonObject> result = new ArrayList<>();
        String text = read(name, baseUrl);
        if (text != null) {
            for (JsonElement e : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("items")) {
                result.add(e.getAsJsonObject());
            }
        }
        return result;
    }

    /** Sets each scene file's size from the served file, and download_size_bytes to their sum. */
    private void fillPoseSizes(JsonObject pose) {
        JsonObject wrapper = object(pose, "scene_wrapper");
        JsonObject scene = wrapper == null ? null : object(wrapper, "scene");
        if (scene != null) {
            Map<String, Long> files = new LinkedHashMap<>();
            for (JsonElement so : array(scene, "sceneObjects")) {
                for (JsonElement c : array(so.getAsJsonObject(), "components")) {
                    JsonObject component = c.getAsJsonObject();
                    List<JsonObject> descriptions = new ArrayList<>();
                    if (object(component, "audioFile") != null) descriptions.add(object(component, "audioFile"));
                    if (object(component, "hvrFile") != null) descriptions.add(object(component, "hvrFile"));
                    for (JsonElement f : array(component, "allFiles")) descriptions.add(f.getAsJsonObject());
                    for (JsonObject d : descriptions) {
                        Long size = localSize(string(d, "url"));
                        if (size != null) {
                            d.addProperty("size", size);
                            files.put(string(d, "url"), size);
                        }
                    }
                }
            }
            long total = 0;
            for (long size : files.values()) {
                total += size;
            }
            if (!files.isEmpty()) {
                wrapper.addProperty("download_size_bytes", total);
            }
        }
        JsonObject display = object(pose, "display");
        JsonObject sprite = display == null ? null : object(display, "image_sprite");
        if (sprite != null) {
            Long size = localSize(string(sprite, "url"));
            if (size != null) {
                sprite.addProperty("size", size);
            }
        }
    }

    /** Length of the served file a URL names, null for a URL elsewhere; a missing file stops the start. */
    private Long localSize(String url) {
        if (url == null || !url.startsWith(filesUrl)) {
            return null;
        }
        File file = file(url.substring(filesUrl.length()));
        if (file == null) {
            throw new IllegalStateException("The sample data names a file that is not in " + filesDir + ": " + url);
        }
        return file.length();
    }

    /** The file under files/ for a relative URL path (percent-encoded), or null when absent or outside. */
    File file(String relativeUrlPath) {
        try {
            String relative = URLDecoder.decode(relativeUrlPath.replace("+", "%2B"), "UTF-8");
            File file = new File(filesDir, relative).getCanonicalFile();
            if (!file.getPath().startsWith(filesDir.getPath() + File.separator) || !file.isFile()) {
                return null;
            }
            return file;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    // --- poses ---------------------------------------------------------------------------------------------

    static boolean isPublic(JsonObject pose) {
        return VISIBILITY_PUBLIC.equals(string(pose, "visibility"));
    }

    synchronized JsonObject pose(String id) {
        for (JsonObject pose : poses) {
            if (id.equals(string(pose, "id"))) {
                return pose;
            }
        }
        return null;
    }

    /** Poses released after start (all when start is null) that pass the filter, oldest first. */
    synchronized List<JsonObject> poses(Instant start, PoseFilter filter) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject pose : poses) {
            if (filter.accept(pose) && (start == null || instant(string(pose, "release_version_datetime")).isAfter(start))) {
                result.add(pose);
            }
        }
        Collections.sort(result, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return instant(string(a, "release_version_datetime")).compareTo(instant(string(b, "release_version_datetime")));
            }
        });
        return result;
    }

    /** Removed poses as {id, state}, those removed after start when start is given. */
    synchronized List<JsonObject> removed(Instant start) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject entry : removed) {
            if (start == null || instant(string(entry, "datetime_removed")).isAfter(start)) {
                JsonObject out = new JsonObject();
                out.addProperty("id", string(entry, "id"));
                out.add("state", entry.get("state"));
                result.add(out);
            }
        }
        return result;
    }

    /** {id, popularity} of the poses the filter accepts: the data's base value plus the recorded downloads. */
    synchronized List<JsonObject> popular(PoseFilter filter, Map<String, Integer> downloads) {
        Map<String, Long> base = new HashMap<>();
        for (JsonObject entry : popular) {
            base.put(string(entry, "id"), entry.get("popularity").getAsLong());
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject pose : poses) {
            String id = string(pose, "id");
            if (!filter.accept(pose) || (!base.containsKey(id) && !downloads.containsKey(id))) {
                continue;
            }
            long value = (base.containsKey(id) ? base.get(id) : 0L) + (downloads.containsKey(id) ? downloads.get(id) : 0);
            JsonObject out = new JsonObject();
            out.addProperty("id", id);
            out.addProperty("popularity", value);
            result.add(out);
        }
        Collections.sort(result, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("popularity").getAsLong(), a.get("popularity").getAsLong());
            }
        });
        return result;
    }

    /** {id, order} of the featured poses the filter accepts, by order. */
    synchronized List<JsonObject> featured(PoseFilter filter) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject entry : featured) {
            JsonObject pose = pose(string(entry, "id"));
            if (pose != null && filter.accept(pose)) {
                result.add(entry);
            }
        }
        Collections.sort(result, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Integer.compare(a.get("order").getAsInt(), b.get("order").getAsInt());
            }
        });
        return result;
    }

    /** One promotion with its "poses" given in full (those the filter accepts), or null. */
    synchronized JsonObject promotion(String id, PoseFilter filter) {
        for (JsonObject promotion : promotions) {
            if (id.equals(string(promotion, "id"))) {
                JsonObject out = promotion.deepCopy();
                JsonArray full = new JsonArray();
                for (JsonElement pointer : array(promotion, "poses")) {
                    JsonObject pose = pose(string(pointer.getAsJsonObject(), "id"));
                    if (pose != null && filter.accept(pose)) {
                        full.add(pose);
                    }
                }
                out.add("poses", full);
                return out;
            }
        }
        return null;
    }

    /** Takes a pose out of the catalogue and lists it as removed now, with the given state. */
    synchronized boolean removePose(String id, String state) {
        JsonObject pose = pose(id);
        if (pose == null) {
            return false;
        }
        poses.remove(pose);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("state", state);
        entry.addProperty("datetime_removed", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        removed.add(entry);
        return true;
    }

    interface PoseFilter {
        boolean accept(JsonObject pose);
    }

    // --- helpers -------------------------------------------------------------------------------------------

    private static final DateTimeFormatter COMPACT_OFFSET = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).appendOffset("+HHMM", "Z").toFormatter();

    /** Parses "2017-05-01T10:00:00.000000Z", "…+00:00" or "…+0000"; throws IllegalArgumentException otherwise. */
    static Instant instant(String text) {
        if (text == null) {
            throw new IllegalArgumentException("no date-time");
        }
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(text, COMPACT_OFFSET).toInstant();
            } catch (DateTimeParseException e2) {
                throw new IllegalArgumentException("not a date-time: " + text);
            }
        }
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject object(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
