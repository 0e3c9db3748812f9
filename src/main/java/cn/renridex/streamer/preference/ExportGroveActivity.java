/*
 * Builds a settings link from the stored outgoing and talkback connections that the user marks.
 * mItems holds outgoing connections first, then talkback sources, and its positions match the list
 * rows, so checked positions index straight into it. Every row tap and mark-all press calls
 * update, which rebuilds the query from the checked rows, stores it in mLink, and refreshes the
 * link text, the QR image and the mark button. appendConnection writes one row per connection
 * through append, which skips null or empty values and URL-encodes the rest. Share sends mLink
 * only when it is non-empty.
 */
package cn.renridex.streamer.preference;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.databinding.ActivityExportGroveBinding;

import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.Streamer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Exports the marked connections and talkback sources as a settings link in the grammar DeepLink
 * imports (conn[][key]=value and tb[][key]=value), shown as text and as a QR code, and shares it.
 */
public class ExportGroveActivity extends AppCompatActivity {
    /**
     * Width and height requested from the QR writer; the bitmap takes the matrix's own size.
     */
    private static final int QR_SIZE = 512;

    private ActivityExportGroveBinding binding;
    /**
     * Index i here is row i of the list view.
     */
    private final List<Connection> mItems = new ArrayList<>();
    /**
     * Empty when nothing is marked or no marked item has a url; share then does nothing.
     */
    private String mLink = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityExportGroveBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setTitle(R.string.export_grove);

        mItems.addAll(ObjectBox.get().boxFor(Connection.class).getAll());
        // IncomingConnection is a Connection, so both kinds share one list, and instanceof tells
        // them apart later.
        mItems.addAll(ObjectBox.get().boxFor(IncomingConnection.class).getAll());
        List<String> labels = new ArrayList<>();
        String talkback = getString(R.string.pref_fragment_header_incoming_connection);
        for (Connection connection : mItems) {
            labels.add(connection instanceof IncomingConnection
                    ? talkback + ": " + connection.name : connection.name);
        }
        binding.itemsTable.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        binding.itemsTable.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_multiple_choice, labels));
        // Each tap rebuilds the whole link from the current checked positions.
        binding.itemsTable.setOnItemClickListener((parent, view, position, id) -> update());

        binding.btnMark.setOnClickListener(v -> {
            // Marks all unless everything is marked already, then unmarks all.
            boolean all = binding.itemsTable.getCheckedItemCount() != mItems.size();
            for (int i = 0; i < mItems.size(); i++) {
                binding.itemsTable.setItemChecked(i, all);
            }
            update();
        });
        binding.btnShare.setOnClickListener(v -> {
            if (mLink.isEmpty()) return;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, mLink);
            // The chooser gets no title.
            startActivity(Intent.createChooser(intent, null));
        });
        update();
    }

    private void update() {
        // The isEmpty check makes an empty list read as not all marked; otherwise 0 checked == 0
        // items would offer Unmark all.
        boolean allMarked = !mItems.isEmpty() && binding.itemsTable.getCheckedItemCount() == mItems.size();
        binding.btnMark.setText(allMarked ? R.string.unmark_all : R.string.mark_all);

        StringBuilder query = new StringBuilder();
        SparseBooleanArray checked = binding.itemsTable.getCheckedItemPositions();
        for (int i = 0; i < mItems.size(); i++) {
            // A null array is treated as nothing marked.
            if (checked != null && checked.get(i)) {
                appendConnection(query, mItems.get(i));
            }
        }
        mLink = query.length() == 0 ? "" : getString(R.string.deep_link_scheme) + "://"
                + getString(R.string.deep_link_set_url) + "?" + query;
        binding.linkText.setText(mLink);
        // qrCode returns null for text too long to encode, which clears the image while the text
        // stays.
        binding.qrImage.setImageBitmap(mLink.isEmpty() ? null : qrCode(mLink));
    }

    /**
     * The url comes first: DeepLink starts a new row at a key the previous row already holds, and
     * every row holds a url.
     */
    private static void appendConnection(StringBuilder query, Connection c) {
        // A connection without a url is left out entirely, since each row has to begin with its
        // url.
        if (c.url == null || c.url.isEmpty()) return;
        final String type = c instanceof IncomingConnection ? "tb" : "conn";
        append(query, type, "url", c.url);
        append(query, type, "name", c.name);
        append(query, type, "active", c.active ? "1" : "0");

        // getScheme can be null; calling equalsIgnoreCase on the literal handles that as neither
        // srt nor rist.
        final String scheme = Uri.parse(c.url).getScheme();
        if ("srt".equalsIgnoreCase(scheme)) {
            append(query, type, "srtlatency", Integer.toString(c.latency));
            append(query, type, "srtmaxbw", Integer.toString(c.maxbw));
            append(query, type, "srtstreamid", c.streamid);
            append(query, type, "srtpass", c.passphrase);
            // Any other key length, including 0, is left out.
            if (c.pbkeylen == 16 || c.pbkeylen == 24 || c.pbkeylen == 32) {
                append(query, type, "srtpbkl", Integer.toString(c.pbkeylen));
            }
            // srtMode 1 gives "l", 2 gives "r", and any other value gives "c".
            append(query, type, "srtmode", c.srtMode == 1 ? "l" : c.srtMode == 2 ? "r" : "c");
        } else if ("rist".equalsIgnoreCase(scheme)) {
            // Any profile other than SIMPLE is written as "m".
            append(query, type, "ristProfile",
                    c.ristProfile == RistConfig.RIST_PROFILE.SIMPLE.ordinal() ? "s" : "m");
        }

        if (c instanceof IncomingConnection) {
            append(query, type, "buffer", Integer.toString(((IncomingConnection) c).buffering));
        } else {
            // Any mode other than video-only or audio-only is written as "av".
            append(query, type, "mode", c.mode == Streamer.MODE.VIDEO_ONLY.ordinal() ? "v"
                    : c.mode == Streamer.MODE.AUDIO_ONLY.ordinal() ? "a" : "av");
            // Credentials are written only as a pair; a user without a password writes neither.
            if (c.username != null && !c.username.isEmpty() && c.password != null && !c.password.isEmpty()) {
                append(query, type, "user", c.username);
                append(query, type, "pass", c.password);
            }
            // Auth types with no short name give null, and append then drops the target key.
            append(query, type, "target", target(c.auth));
        }
    }

    /**
     * Maps the stored auth ordinal to its short name in the link.
     */
    private static String target(int auth) {
        if (auth == Streamer.AUTH.RTMP.ordinal()) return "rtmp";
        if (auth == Streamer.AUTH.AKAMAI.ordinal()) return "aka";
        if (auth == Streamer.AUTH.LLNW.ordinal()) return "lime";
        if (auth == Streamer.AUTH.PERISCOPE.ordinal()) return "peri";
        return null;
    }

    private static void append(StringBuilder query, String type, String key, String value) {
        // Dropping empty values keeps keys with no data out of the link.
        if (value == null || value.isEmpty()) return;
        // The '&' goes only between pairs, so the query never starts with one.
        if (query.length() > 0) query.append('&');
        // Only the value is encoded; the literal [] and [key] brackets are written as they are.
        query.append(type).append("[][").append(key).append("]=").append(Uri.encode(value));
    }

    private static Bitmap qrCode(String text) {
        try {
            // Text too long for any QR version fails here, and the catch below returns null.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major fill: set modules are black and the rest white.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            // Too long for a QR code: the link text is still shown.
            return null;
        }
    }
}
