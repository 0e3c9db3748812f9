/*
 * Builds the camera sets that can run together, each with the rates and sizes every member camera
 * shares. importConcurrentCameraCombinations must run first, and each call replaces what the last
 * one found. On Android R and later it reads the system's concurrent id combinations and keeps
 * those of two or more cameras that are all in the given list. Each kept set gets a label from its
 * lens facings and is stored under its hash. The getters look a set up by hash; an unknown hash
 * gets an empty list, or the hash itself as its name.
 */
package cn.renridex.streamer.cameramanager;

import android.content.Context;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;

import cn.renridex.streamer.R;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The camera sets that can stream at the same time (Camera2, API 30), each with the frame rates
 * and the 16:9 sizes up to 1080p that all its cameras offer. A set is known by its hash, the
 * sorted camera ids joined by commas; sets without a common rate or size are left out.
 */
public class ConcurrentCameraInfo {
    /**
     * Filled once by the import; the getters hand out these lists as they are.
     */
    private static final class CameraSet {
        List<String> cameraIds;
        String displayName;
        List<String> fps;
        List<Streamer.Size> videoSizes;
    }

    /**
     * Insertion order, so hashes() lists the sets in the order the system reported their
     * combinations.
     */
    private final Map<String, CameraSet> mSets = new LinkedHashMap<>();

    public void importConcurrentCameraCombinations(Context context, List<CameraInfo> cameras) {
        // Cleared first, so an older device, a null list or a failed query leaves isSupported
        // false.
        mSets.clear();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || cameras == null) {
            return;
        }
        android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        Set<Set<String>> combinations;
        try {
            combinations = manager.getConcurrentCameraIds();
        } catch (Exception e) {
            return;
        }
        Map<String, CameraInfo> byId = CameraInfo.toMap(cameras, false);
        for (Set<String> combination : combinations) {
            // Sorting makes the key independent of set order, e.g. {"2","0"} and {"0","2"} both
            // give "0,2".
            List<String> ids = new ArrayList<>(new TreeSet<>(combination));
            // An id missing from byId would make the lookups below return null, so such
            // combinations are skipped.
            if (ids.size() < 2 || !byId.keySet().containsAll(ids)) {
                continue;
            }
            CameraSet set = new CameraSet();
            set.cameraIds = ids;
            set.fps = commonFps(ids, byId);
            set.videoSizes = commonSizes(ids, byId);
            if (set.fps.isEmpty() || set.videoSizes.isEmpty()) {
                continue;
            }
            List<String> names = new ArrayList<>();
            for (String id : ids) {
                int facing = byId.get(id).lensFacing;
                names.add(context.getString(facing == CameraMetadata.LENS_FACING_FRONT ? R.string.camera_front
                        : facing == CameraMetadata.LENS_FACING_BACK ? R.string.camera_back : R.string.camera_external, id));
            }
            set.displayName = String.join(" + ", names);
            mSets.put(String.join(",", ids), set);
        }
    }

    /**
     * Intersects each camera's set of top rates; the first camera's set becomes the accumulator.
     * The caller passes at least two ids, so common is never null. Example: {15,30} and {30,60}
     * give ["30"], ascending because of TreeSet.
     */
    private static List<String> commonFps(List<String> ids, Map<String, CameraInfo> byId) {
        Set<Integer> common = null;
        for (String id : ids) {
            Set<Integer> fps = new TreeSet<>();
            for (Streamer.FpsRange range : byId.get(id).fpsRanges) {
                fps.add(range.fpsMax);
            }
            if (common == null) {
                common = fps;
            } else {
                common.retainAll(fps);
            }
        }
        List<String> result = new ArrayList<>();
        for (int fps : common) {
            result.add(Integer.toString(fps));
        }
        return result;
    }

    /**
     * Ascending by height; 16:9 only, so the height alone names a size.
     */
    private static List<Streamer.Size> commonSizes(List<String> ids, Map<String, CameraInfo> byId) {
        List<Streamer.Size> result = new ArrayList<>();
        for (Streamer.Size size : byId.get(ids.get(0)).recordSizes) {
            // Cross-multiplying tests 16:9 without division: 1920x1080 gives 17280 on both sides,
            // while 1440x1080 fails.
            if (size.width * 9 != size.height * 16 || size.height > 1080) {
                continue;
            }
            // Every id is checked, including the first, whose list the size came from.
            boolean everywhere = true;
            for (String id : ids) {
                boolean found = false;
                for (Streamer.Size other : byId.get(id).recordSizes) {
                    found |= other.width == size.width && other.height == size.height;
                }
                everywhere &= found;
            }
            if (everywhere) {
                result.add(size);
            }
        }
        result.sort((a, b) -> Integer.compare(a.height, b.height));
        return result;
    }

    public boolean isSupported() {
        return !mSets.isEmpty();
    }

    public List<String> hashes() {
        return new ArrayList<>(mSets.keySet());
    }

    public String displayName(String hash) {
        CameraSet set = mSets.get(hash);
        // An unknown hash is shown as itself.
        return set == null ? hash : set.displayName;
    }

    public List<String> cameraIds(String hash) {
        CameraSet set = mSets.get(hash);
        return set == null ? Collections.emptyList() : set.cameraIds;
    }

    public List<String> fps(String hash) {
        CameraSet set = mSets.get(hash);
        return set == null ? Collections.emptyList() : set.fps;
    }

    public List<Streamer.Size> videoSizes(String hash) {
        CameraSet set = mSets.get(hash);
        return set == null ? Collections.emptyList() : set.videoSizes;
    }
}
