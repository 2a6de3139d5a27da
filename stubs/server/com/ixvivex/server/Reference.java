// Stand-in for the app's API server: the fixed reference data (gift categories and gifts, brands
// with their stocks), read from reference.json beside this class on the test class path.
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * reference.json holds GIFT_CATEGORIES [{CODE, NAME}], GIFTS [{ID, CATEGORY_CODE, NAME, COST,
 * COLOR}], BIRTHDAY_BACKGROUND_COLOR, and BRANDS [{NAME, PERSONAL_NOTES, STOCKS [{ID, DESCRIPTION,
 * VALUE (points), COLOR, CAPSULES [{TEXT, GEO_NAME, GEO_ADDRESS, GEO_LATITUDE, GEO_LONGITUDE,
 * CATEGORY_ID}]}]}]. Each brand becomes a juridical user (Store.makeBrand) when the server is
 * made; Posts turns each stock's CAPSULES into public geo capsules of that brand. A COLOR becomes
 * a plain picture of that colour (png), kept in the Store and served like an upload.
 */
public class Reference {
    public static final String RESOURCE = "reference.json";

    public static class GiftCategory {
        public final String code;
        public final String name;

        GiftCategory(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public static class Gift {
        public final int id;
        public final String categoryCode;
        public final String name;
        /** Price in coins, added to the capsule's cost. */
        public final int cost;
        /** Store file name of the gift's picture. */
        public final String picture;

        Gift(int id, String categoryCode, String name, int cost, String picture) {
            this.id = id;
            this.categoryCode = categoryCode;
            this.name = name;
            this.cost = cost;
            this.picture = picture;
        }
    }

    public static class Stock {
        public final String id;
        public final User brand;
        public final String description;
        /** Points credited to a user for opening one of the stock's capsules. */
        public final int value;
        /** Store file name of the stock's picture. */
        public final String picture;
        public final long created;
        /** The capsules as reference.json gives them (Posts makes them). */
        final JSONArray capsules;

        Stock(String id, User brand, String description, int value, String picture, long created, JSONArray capsules) {
            this.id = id;
            this.brand = brand;
            this.description = description;
            this.value = value;
            this.picture = picture;
            this.created = created;
            this.capsules = capsules;
        }
    }

    public final List<GiftCategory> categories = new ArrayList<>();
    public final List<Gift> gifts = new ArrayList<>();
    public final List<User> brands = new ArrayList<>();
    public final List<Stock> stocks = new ArrayList<>();
    /** Store file name of the birthday card's background (feed event 300). */
    public final String birthdayBackground;

    Reference(Store store) {
        try {
            JSONObject root = new JSONObject(read());
            JSONArray array = root.getJSONArray("GIFT_CATEGORIES");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                categories.add(new GiftCategory(o.getString("CODE"), o.getString("NAME")));
            }
            array = root.getJSONArray("GIFTS");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                gifts.add(new Gift(o.getInt("ID"), o.getString("CATEGORY_CODE"), o.getString("NAME"),
                        o.getInt("COST"), picture(store, o.getString("COLOR"))));
            }
            birthdayBackground = picture(store, root.getString("BIRTHDAY_BACKGROUND_COLOR"));
            array = root.getJSONArray("BRANDS");
            long now = System.currentTimeMillis();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                User brand = store.makeBrand(o.getString("NAME"));
                brand.notes = o.optString("PERSONAL_NOTES");
                brands.add(brand);
                JSONArray stockArray = o.getJSONArray("STOCKS");
                for (int j = 0; j < stockArray.length(); j++) {
                    JSONObject s = stockArray.getJSONObject(j);
                    stocks.add(new Stock(s.getString("ID"), brand, s.getString("DESCRIPTION"), s.getInt("VALUE"),
                            picture(store, s.getString("COLOR")), now, s.getJSONArray("CAPSULES")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
    }

    public Gift gift(int id) {
        for (Gift gift : gifts)
            if (gift.id == id)
                return gift;
        return null;
    }

    public Stock stock(String id) {
        for (Stock stock : stocks)
            if (stock.id.equals(id))
                return stock;
        return null;
    }

    private static String read() throws IOException {
        InputStream in = Reference.class.getResourceAsStream(RESOURCE);
        if (in == null)
            throw new IOException(RESOURCE + " is not on the class path");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static String picture(Store store, String color) {
        return store.addFile(png(64, 64, Integer.parseInt(color.substring(1), 16)), "image/png");
    }

    /** A width x height PNG of one colour (0xRRGGBB), e.g. picture bytes for a test's upload. */
    public static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    raw.write((rgb >> 16) & 0xff);
                    raw.write((rgb >> 8) & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished())
                packed.write(buf, 0, deflater.deflate(buf));
            deflater.end();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", packed.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write((value >>> 16) & 0xff);
        out.write((value >>> 8) & 0xff);
        out.write(value & 0xff);
    }
}
