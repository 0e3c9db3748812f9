/*
 * Holds typed references to the views of the streamer layout so that callers look each one up only
 * once. The inflate methods build the view tree from R.layout.streamer, attach it to a parent if
 * asked, and pass the root to bind. bind looks up each required child by id in a fixed order. It
 * then either builds the binding or throws an exception that names the first id it could not find.
 * The root must be a ConstraintLayout, because bind casts it and also exposes it as mainFrame;
 * every field is final and set once, so a binding reflects the views that existed when bind ran.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.AspectFrameLayout;
import cn.renridex.streamer.R;
import cn.renridex.streamer.ui.AudioLevelMeter;
import cn.renridex.streamer.ui.GridOverlay;

/**
 * Implements ViewBinding so that generic code can reach the root through getRoot. Instances come
 * only from bind, because the constructor is private.
 */
public final class StreamerBinding implements ViewBinding {
    /**
     * The same object as mainFrame. It is kept separately to back getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AudioLevelMeter audioLevelMeter;

    @NonNull
    public final AppCompatTextView broadcastTime;

    @NonNull
    public final AppCompatButton btnCapture;

    @NonNull
    public final AppCompatImageButton btnFlip;

    @NonNull
    public final AppCompatImageButton btnMute;

    @NonNull
    public final AppCompatImageButton btnQuickSettings;

    @NonNull
    public final AppCompatImageButton btnSettings;

    @NonNull
    public final AppCompatImageButton btnShoot;

    /**
     * Three name/status pairs (no suffix, suffix 1, suffix 2) are each bound to their own ids, and
     * bind requires all six, so removing any of them from the layout makes bind throw.
     */
    @NonNull
    public final AppCompatTextView connectionName;

    @NonNull
    public final AppCompatTextView connectionName1;

    @NonNull
    public final AppCompatTextView connectionName2;

    @NonNull
    public final AppCompatTextView connectionStatus;

    @NonNull
    public final AppCompatTextView connectionStatus1;

    @NonNull
    public final AppCompatTextView connectionStatus2;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final AppCompatTextView fps;

    @NonNull
    public final AspectFrameLayout gridAfl;

    @NonNull
    public final GridOverlay gridOverlay;

    /**
     * The four guidelines are bound like any other view, so they must exist in the layout or bind
     * fails, even if no caller reads them.
     */
    @NonNull
    public final Guideline guidelineBottom;

    @NonNull
    public final Guideline guidelineLeft;

    @NonNull
    public final Guideline guidelineRight;

    @NonNull
    public final Guideline guidelineTop;

    @NonNull
    public final FrameLayout indicator;

    @NonNull
    public final AppCompatTextView lock;

    /**
     * Not looked up by id: bind assigns the root itself here, so mainFrame == getRoot() holds for
     * every instance.
     */
    @NonNull
    public final ConstraintLayout mainFrame;

    @NonNull
    public final AspectFrameLayout previewAfl;

    @NonNull
    public final ScrollView quickSettings;

    @NonNull
    public final LinearLayout recIndicator;

    @NonNull
    public final AppCompatTextView recOnlyWarning;

    @NonNull
    public final SurfaceView surfaceView;

    @NonNull
    public final AppCompatTextView talkbackIndicator;

    @NonNull
    public final AppCompatTextView zoomRatio;

    /**
     * Stores its arguments without checks. Non-null values depend on bind having rejected every
     * missing view before it calls the constructor.
     */
    private StreamerBinding(@NonNull ConstraintLayout rootView, @NonNull AudioLevelMeter audioLevelMeter,
            @NonNull AppCompatTextView broadcastTime, @NonNull AppCompatButton btnCapture,
            @NonNull AppCompatImageButton btnFlip, @NonNull AppCompatImageButton btnMute,
            @NonNull AppCompatImageButton btnQuickSettings, @NonNull AppCompatImageButton btnSettings,
            @NonNull AppCompatImageButton btnShoot, @NonNull AppCompatTextView connectionName,
            @NonNull AppCompatTextView connectionName1, @NonNull AppCompatTextView connectionName2,
            @NonNull AppCompatTextView connectionStatus, @NonNull AppCompatTextView connectionStatus1,
            @NonNull AppCompatTextView connectionStatus2, @NonNull LinearLayout container,
            @NonNull AppCompatTextView fps, @NonNull AspectFrameLayout gridAfl, @NonNull GridOverlay gridOverlay,
            @NonNull Guideline guidelineBottom, @NonNull Guideline guidelineLeft,
            @NonNull Guideline guidelineRight, @NonNull Guideline guidelineTop,
            @NonNull FrameLayout indicator, @NonNull AppCompatTextView lock,
            @NonNull ConstraintLayout mainFrame, @NonNull AspectFrameLayout previewAfl,
            @NonNull ScrollView quickSettings, @NonNull LinearLayout recIndicator,
            @NonNull AppCompatTextView recOnlyWarning, @NonNull SurfaceView surfaceView,
            @NonNull AppCompatTextView talkbackIndicator, @NonNull AppCompatTextView zoomRatio) {
        // rootView and mainFrame (assigned later) receive the same object.
        this.rootView = rootView;
        this.audioLevelMeter = audioLevelMeter;
        this.broadcastTime = broadcastTime;
        this.btnCapture = btnCapture;
        this.btnFlip = btnFlip;
        this.btnMute = btnMute;
        this.btnQuickSettings = btnQuickSettings;
        this.btnSettings = btnSettings;
        this.btnShoot = btnShoot;
        this.connectionName = connectionName;
        this.connectionName1 = connectionName1;
        this.connectionName2 = connectionName2;
        this.connectionStatus = connectionStatus;
        this.connectionStatus1 = connectionStatus1;
        this.connectionStatus2 = connectionStatus2;
        this.container = container;
        this.fps = fps;
        this.gridAfl = gridAfl;
        this.gridOverlay = gridOverlay;
        this.guidelineBottom = guidelineBottom;
        this.guidelineLeft = guidelineLeft;
        this.guidelineRight = guidelineRight;
        this.guidelineTop = guidelineTop;
        this.indicator = indicator;
        this.lock = lock;
        this.mainFrame = mainFrame;
        this.previewAfl = previewAfl;
        this.quickSettings = quickSettings;
        this.recIndicator = recIndicator;
        this.recOnlyWarning = recOnlyWarning;
        this.surfaceView = surfaceView;
        this.talkbackIndicator = talkbackIndicator;
        this.zoomRatio = zoomRatio;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the ConstraintLayout handed to bind. The narrower return type than ViewBinding's
        // View is allowed by covariant return.
        return rootView;
    }

    @NonNull
    public static StreamerBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the layout_ attributes on the XML root are not resolved against any
        // parent and the tree stays unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static StreamerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed with attach set to false, so the inflater can build LayoutParams
        // for the root from the parent while still returning the inflated root instead of the
        // parent. Attaching is then done explicitly. When attachToParent is true, parent must be
        // non-null or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.streamer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Lookup runs on the inflated root whether or not it was attached, so an attached root
        // stays in the parent even if bind throws.
        return bind(root);
    }

    @NonNull
    public static StreamerBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so that, after a break, it still holds the id whose
        // lookup failed, which the error message needs.
        int id;
        // Each failed lookup breaks out of this block, which skips the return at its end and falls
        // through to the throw below. The block can only be left normally by returning, so
        // reaching the throw always means a required view was missing.
        missingId: {
        id = R.id.audio_level_meter;
        // findChildViewById searches the views under rootView and returns null when nothing has
        // this id. The generic result is cast to the declared type at assignment, so a view with
        // the right id but the wrong class fails with ClassCastException rather than taking the
        // missing-id path.
        AudioLevelMeter audioLevelMeter = ViewBindings.findChildViewById(rootView, id);
        if (audioLevelMeter == null) {
            break missingId;
        }

        // Lookups run in the order of the fields, and the first miss aborts. For example, if
        // btn_mute is absent, the views before it are found, id is left at R.id.btn_mute, and
        // later views are never looked up.
        id = R.id.broadcast_time;
        AppCompatTextView broadcastTime = ViewBindings.findChildViewById(rootView, id);
        if (broadcastTime == null) {
            break missingId;
        }

        id = R.id.btn_capture;
        AppCompatButton btnCapture = ViewBindings.findChildViewById(rootView, id);
        if (btnCapture == null) {
            break missingId;
        }

        id = R.id.btn_flip;
        AppCompatImageButton btnFlip = ViewBindings.findChildViewById(rootView, id);
        if (btnFlip == null) {
            break missingId;
        }

        id = R.id.btn_mute;
        AppCompatImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
        if (btnMute == null) {
            break missingId;
        }

        id = R.id.btn_quick_settings;
        AppCompatImageButton btnQuickSettings = ViewBindings.findChildViewById(rootView, id);
        if (btnQuickSettings == null) {
            break missingId;
        }

        id = R.id.btn_settings;
        AppCompatImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
        if (btnSettings == null) {
            break missingId;
        }

        id = R.id.btn_shoot;
        AppCompatImageButton btnShoot = ViewBindings.findChildViewById(rootView, id);
        if (btnShoot == null) {
            break missingId;
        }

        id = R.id.connection_name;
        AppCompatTextView connectionName = ViewBindings.findChildViewById(rootView, id);
        if (connectionName == null) {
            break missingId;
        }

        id = R.id.connection_name1;
        AppCompatTextView connectionName1 = ViewBindings.findChildViewById(rootView, id);
        if (connectionName1 == null) {
            break missingId;
        }

        id = R.id.connection_name2;
        AppCompatTextView connectionName2 = ViewBindings.findChildViewById(rootView, id);
        if (connectionName2 == null) {
            break missingId;
        }

        id = R.id.connection_status;
        AppCompatTextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
        if (connectionStatus == null) {
            break missingId;
        }

        id = R.id.connection_status1;
        AppCompatTextView connectionStatus1 = ViewBindings.findChildViewById(rootView, id);
        if (connectionStatus1 == null) {
            break missingId;
        }

        id = R.id.connection_status2;
        AppCompatTextView connectionStatus2 = ViewBindings.findChildViewById(rootView, id);
        if (connectionStatus2 == null) {
            break missingId;
        }

        id = R.id.container;
        LinearLayout container = ViewBindings.findChildViewById(rootView, id);
        if (container == null) {
            break missingId;
        }

        id = R.id.fps;
        AppCompatTextView fps = ViewBindings.findChildViewById(rootView, id);
        if (fps == null) {
            break missingId;
        }

        // Two views share the AspectFrameLayout type; grid_afl and preview_afl are told apart only
        // by id.
        id = R.id.grid_afl;
        AspectFrameLayout gridAfl = ViewBindings.findChildViewById(rootView, id);
        if (gridAfl == null) {
            break missingId;
        }

        id = R.id.grid_overlay;
        GridOverlay gridOverlay = ViewBindings.findChildViewById(rootView, id);
        if (gridOverlay == null) {
            break missingId;
        }

        id = R.id.guideline_bottom;
        Guideline guidelineBottom = ViewBindings.findChildViewById(rootView, id);
        if (guidelineBottom == null) {
            break missingId;
        }

        id = R.id.guideline_left;
        Guideline guidelineLeft = ViewBindings.findChildViewById(rootView, id);
        if (guidelineLeft == null) {
            break missingId;
        }

        id = R.id.guideline_right;
        Guideline guidelineRight = ViewBindings.findChildViewById(rootView, id);
        if (guidelineRight == null) {
            break missingId;
        }

        id = R.id.guideline_top;
        Guideline guidelineTop = ViewBindings.findChildViewById(rootView, id);
        if (guidelineTop == null) {
            break missingId;
        }

        id = R.id.indicator;
        FrameLayout indicator = ViewBindings.findChildViewById(rootView, id);
        if (indicator == null) {
            break missingId;
        }

        id = R.id.lock;
        AppCompatTextView lock = ViewBindings.findChildViewById(rootView, id);
        if (lock == null) {
            break missingId;
        }

        // The root is cast here without any search. A root that is not a ConstraintLayout throws
        // ClassCastException at this step, even though every earlier lookup succeeded.
        ConstraintLayout mainFrame = (ConstraintLayout) rootView;

        // Lookups continue after the root cast, so a missing preview_afl is still reported by name
        // through the throw below.
        id = R.id.preview_afl;
        AspectFrameLayout previewAfl = ViewBindings.findChildViewById(rootView, id);
        if (previewAfl == null) {
            break missingId;
        }

        id = R.id.quick_settings;
        ScrollView quickSettings = ViewBindings.findChildViewById(rootView, id);
        if (quickSettings == null) {
            break missingId;
        }

        id = R.id.rec_indicator;
        LinearLayout recIndicator = ViewBindings.findChildViewById(rootView, id);
        if (recIndicator == null) {
            break missingId;
        }

        id = R.id.rec_only_warning;
        AppCompatTextView recOnlyWarning = ViewBindings.findChildViewById(rootView, id);
        if (recOnlyWarning == null) {
            break missingId;
        }

        id = R.id.surface_view;
        // A SurfaceView is bound like any other child; bind does nothing with its surface, which
        // is created separately through the view's own lifecycle.
        SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
        if (surfaceView == null) {
            break missingId;
        }

        id = R.id.talkback_indicator;
        AppCompatTextView talkbackIndicator = ViewBindings.findChildViewById(rootView, id);
        if (talkbackIndicator == null) {
            break missingId;
        }

        id = R.id.zoom_ratio;
        AppCompatTextView zoomRatio = ViewBindings.findChildViewById(rootView, id);
        if (zoomRatio == null) {
            break missingId;
        }

        // Reached only after all 31 id lookups have returned non-null. The root is cast a second
        // time for the rootView field, and the same object is passed again as mainFrame.
        return new StreamerBinding((ConstraintLayout) rootView, audioLevelMeter, broadcastTime, btnCapture,
                btnFlip, btnMute, btnQuickSettings, btnSettings, btnShoot, connectionName, connectionName1,
                connectionName2, connectionStatus, connectionStatus1, connectionStatus2, container, fps,
                gridAfl, gridOverlay, guidelineBottom, guidelineLeft, guidelineRight, guidelineTop, indicator,
                lock, mainFrame, previewAfl, quickSettings, recIndicator, recOnlyWarning, surfaceView,
                talkbackIndicator, zoomRatio);
        }
        // Turns the failed id into its full resource name, of the form package:id/entry. With the
        // btn_mute example, the name ends in id/btn_mute.
        String missingId = rootView.getResources().getResourceName(id);
        // Callers see a NullPointerException carrying the resource name, instead of a binding with
        // a null field that would fail later at first use.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
