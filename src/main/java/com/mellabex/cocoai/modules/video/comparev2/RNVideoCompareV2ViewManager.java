/*
 * Connects React Native to RNVideoCompareV2View: it creates the view, passes each prop straight to
 * the matching view setter, maps the view's top-level event names to the JS handler props, and
 * routes seekTo to the view. When React drops a view, the view's release runs before the base
 * class teardown. The paused, muted, splitRatio and maxPlaybackFps props have defaults, which
 * React Native applies when JS leaves a prop out or clears it.
 */
package com.mellabex.cocoai.modules.video.comparev2;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * Exposes the compare view with one command, seekTo (id 1), accepted by name or id in both
 * receiveCommand overloads.
 */
public final class RNVideoCompareV2ViewManager extends SimpleViewManager<RNVideoCompareV2View> {
    /**
     * JS looks up the native component by this exact name.
     */
    private static final String REACT_CLASS = "RNVideoCompareV2View";
    private static final int COMMAND_SEEK_TO = 1;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RNVideoCompareV2View createViewInstance(ThemedReactContext reactContext) {
        return new RNVideoCompareV2View(reactContext);
    }

    @Override
    public void onDropViewInstance(RNVideoCompareV2View view) {
        // The view's own release runs first, then the base class's teardown.
        view.release();
        super.onDropViewInstance(view);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each entry maps the name the view dispatches to the prop JS registers its handler under,
        // so topVideoCompareV2Seek reaches onVideoCompareV2Seek.
        return MapBuilder.<String, Object>builder()
                .put("topVideoCompareV2Ready", direct("onVideoCompareV2Ready"))
                .put("topVideoCompareV2Progress", direct("onVideoCompareV2Progress"))
                .put("topVideoCompareV2Seek", direct("onVideoCompareV2Seek"))
                .put("topVideoCompareV2End", direct("onVideoCompareV2End"))
                .put("topVideoCompareV2Error", direct("onVideoCompareV2Error"))
                .build();
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of("seekTo", COMMAND_SEEK_TO);
    }

    @Override
    public void receiveCommand(RNVideoCompareV2View view, int command, ReadableArray args) {
        // Any other numeric command is ignored without error.
        if (command == COMMAND_SEEK_TO) {
            receiveSeekCommand(view, args);
        }
    }

    @Override
    public void receiveCommand(RNVideoCompareV2View view, String commandId, ReadableArray args) {
        // Matches both the name and the id written as text ("1"); any other string is ignored.
        if ("seekTo".equals(commandId) || String.valueOf(COMMAND_SEEK_TO).equals(commandId)) {
            receiveSeekCommand(view, args);
        }
    }

    @ReactProp(name = "rawUri")
    public void setRawUri(RNVideoCompareV2View view, String uri) {
        view.setRawUri(uri);
    }

    @ReactProp(name = "resultUri")
    public void setResultUri(RNVideoCompareV2View view, String uri) {
        view.setResultUri(uri);
    }

    /**
     * Defaults to true, so a view without this prop, or with it removed, stays paused.
     */
    @ReactProp(name = "paused", defaultBoolean = true)
    public void setPaused(RNVideoCompareV2View view, boolean paused) {
        view.setPaused(paused);
    }

    @ReactProp(name = "muted", defaultBoolean = false)
    public void setMuted(RNVideoCompareV2View view, boolean muted) {
        view.setMuted(muted);
    }

    /**
     * Defaults to 0.5 when unset, and is passed to the view as given, with no clamping here.
     */
    @ReactProp(name = "splitRatio", defaultDouble = 0.5d)
    public void setSplitRatio(RNVideoCompareV2View view, double splitRatio) {
        view.setSplitRatio(splitRatio);
    }

    @ReactProp(name = "resizeMode")
    public void setResizeMode(RNVideoCompareV2View view, String resizeMode) {
        view.setResizeMode(resizeMode);
    }

    /** 0 (the default) leaves playback uncapped. */
    @ReactProp(name = "maxPlaybackFps", defaultDouble = 0d)
    public void setMaxPlaybackFps(RNVideoCompareV2View view, double fps) {
        view.setMaxPlaybackFps(fps);
    }

    @ReactProp(name = "ignoreSilentSwitch")
    public void setIgnoreSilentSwitch(RNVideoCompareV2View view, String value) {
        view.setIgnoreSilentSwitch(value);
    }

    /**
     * Builds the {registrationName: eventName} entry that React Native expects for a direct event.
     */
    private static Map<String, Object> direct(String eventName) {
        return MapBuilder.<String, Object>of("registrationName", eventName);
    }

    private static void receiveSeekCommand(RNVideoCompareV2View view, ReadableArray args) {
        // A missing or null position drops the seek.
        if (args != null && args.size() > 0 && !args.isNull(0)) {
            // The first argument is the position, passed to the view unchanged.
            view.seekTo(args.getDouble(0));
        }
    }
}
