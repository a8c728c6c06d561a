package com.huawei.hisight.hisight.media;

import com.huawei.hisight.common.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *   function : all the media format parameter class, include decoder param and codec info
 */
public class MediaFormats {
    // the video codec Mimetype
    private String videoCodecMimetype;

    // the width of the video frame, unit:px.
    private final int videoWidth;

    // the height of the video frame, unit:px.
    private final int videoHeight;

    // the codec type of the video, 1 : AVC, 2 : HEVC.
    private final int videoCodecType;

    // frame(s) per second.
    private final int videoFps;

    // extra integer parameter
    private int extraInt = 0;

    // extra parameter maps
    private HashMap<String, Integer> intParams = new HashMap<>();
    private HashMap<String, Long> longParams = new HashMap<>();
    private HashMap<String, Float> floatParams = new HashMap<>();
    private HashMap<String, String> stringParams = new HashMap<>();

    /**
     * whether the sink supports the h265.
     */
    private boolean isSinkSupportH265 = false;

    /**
     * The constructor of MediaFormats.
     *
     * @param videoWidth         the width of the video frame, unit:px.
     * @param videoHeight        Height of the video frame, unit:px.
     * @param videoCodecType     codec type of the video, 1 : AVC, 2 : HEVC.
     * @param videoFps           frame(s) per second.
     * @param negotiationResults negotiation params
     */
    public MediaFormats(int videoWidth, int videoHeight, int videoCodecType, int videoFps, String negotiationResults) {
        Logger.debug("HiSight-M-MediaFormats", "MediaFormats in, videoWidth is : " + videoWidth + ", videoHeight is : " + videoHeight + ", videoCodecType is : " + videoCodecType + ", videoFps is : " + videoFps);
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoCodecType = videoCodecType;
        this.videoFps = videoFps;
        // Negotiation must be parsed before selectCodec, because the codec choice reads the H.265
        // flag that ParseNegotiation sets.
        ParseNegotiation(negotiationResults);
        selectCodec();
    }

    private boolean isSinkSupportSliceNumSpliceEnc = false;
    private boolean isSinkSupportSliceNumAdvanceEnc = false;
    private boolean isSinkSupportSliceSizeSpliceEnc = false;
    private boolean isSinkSupportSliceSizeAdvanceEnc = false;
    private boolean isSinkSupportNoneSliceEnc = true;
    private int InputBufferSizeSliceNum = 1;
    private int InputBufferSizeSliceSize = 1;

    /**
     * solve negotiation params.
     *
     * @param negotiationInfo negotiation params
     */
    private void ParseNegotiation(String negotiationInfo) {
        Logger.debug("HiSight-M-MediaFormats", "solveNegotiationParams in, negotiationInfo is " + negotiationInfo);

        // On null input every sink flag keeps its field default: no H.265, none-slice encoding on,
        // both input buffer sizes 1.
        if (negotiationInfo == null) {
            Logger.error("HiSight-M-MediaFormats", "solveNegotiationParams negotiationInfo is null");
            return;
        }

        try {
            JSONObject negotiationResults = new JSONObject(negotiationInfo);

            // parse is sink support HEVC
            isSinkSupportH265 = negotiationResults.has("h265_supported") && negotiationResults.getBoolean("h265_supported");

            // Unlike its field default of true, none_slice becomes false whenever the key is
            // absent from a parsed object.
            isSinkSupportNoneSliceEnc = negotiationResults.has("none_slice") && negotiationResults.getBoolean("none_slice");
            isSinkSupportSliceNumSpliceEnc = negotiationResults.has("slice_num_splice") && negotiationResults.getBoolean("slice_num_splice");
            isSinkSupportSliceNumAdvanceEnc = negotiationResults.has("slice_num_advance") && negotiationResults.getBoolean("slice_num_advance");
            isSinkSupportSliceSizeSpliceEnc = negotiationResults.has("slice_size_splice") && negotiationResults.getBoolean("slice_size_splice");
            isSinkSupportSliceSizeAdvanceEnc = negotiationResults.has("slice_size_advance") && negotiationResults.getBoolean("slice_size_advance");
            // Both buffer sizes keep 1 unless the sink sends a value; no range check is applied to
            // what it sends.
            if (negotiationResults.has("max_inputbuffer_size_slice_num")) {
                InputBufferSizeSliceNum = negotiationResults.getInt("max_inputbuffer_size_slice_num");
            }
            if (negotiationResults.has("max_inputbuffer_size_slice_size")) {
                InputBufferSizeSliceSize = negotiationResults.getInt("max_inputbuffer_size_slice_size");
            }
        } catch (JSONException e) {
            // A parse failure keeps every flag assigned before the failing key and defaults for
            // the rest, so the result can be partly negotiated.
            Logger.error("HiSight-M-MediaFormats", "ERROR : solveNegotiationParams, JSONException : " + e.toString());
        }
    }

    /**
     * select video codec type.
     */
    private void selectCodec() {
        // Sink H.265 support overrides the requested codec type, so a request for AVC (1) still
        // yields HEVC.
        if (isH265Supported()) {
            videoCodecMimetype = "video/hevc";
        } else {
            switch (videoCodecType) {
                case 1:
                    videoCodecMimetype = "video/avc";
                    break;

                case 2:
                    videoCodecMimetype = "video/hevc";
                    break;

                // Any codec type other than 1 or 2 falls back to AVC instead of failing
                // construction.
                default:
                    videoCodecMimetype = "video/avc";
                    Logger.error("HiSight-M-MediaFormats", "ERROR : VideoCodecType is " + videoCodecType + " illegal, use default VideoCodecType");
                    break;
            }
        }
    }

    /**
     * get width of the video frame, unit:px.
     *
     * @return the width of the video frame.
     */
    public int getVideoWidth() {
        Logger.debug("HiSight-M-MediaFormats", "getVideoWidth, VideoWidth is " + this.videoWidth);
        return videoWidth;
    }

    public void setExtraInt(int params) {
        this.extraInt = params;
    }

    /**
     * The map is stored by reference, so later changes by the caller show through the getter.
     */
    public void setIntParams(HashMap params) {
        this.intParams = params;
    }

    /**
     * get video frame height, unit:px.
     *
     * @return the height of the video frame.
     */
    public int getVideoHeight() {
        Logger.debug("HiSight-M-MediaFormats", "getVideoHeight, VideoHeight is " + this.videoHeight);
        return videoHeight;
    }

    public void setLongParams(HashMap params) {
        this.longParams = params;
    }

    /**
     * get video fps, frame(s) per second.
     *
     * @return frame(s) per second.
     */
    public int getVideoFps() {
        Logger.debug("HiSight-M-MediaFormats", "getVideoFps, VideoFps is " + this.videoFps);
        return videoFps;
    }

    public void setFloatParams(HashMap params) {
        this.floatParams = params;
    }

    /**
     * get the selected video codec mime type.
     *
     * @return "video/avc" or "video/hevc".
     */
    public String getVideoCodecType() {
        Logger.debug("HiSight-M-MediaFormats", "getVideoCodecType, VideoCodecType is " + this.videoCodecMimetype);
        return videoCodecMimetype;
    }

    public void setStringParams(HashMap params) {
        this.stringParams = params;
    }

    public int getExtraInt() {
        return this.extraInt;
    }

    /**
     * Returns the live map, not a copy; callers can change this object's state through it.
     */
    public HashMap<String, Integer> getIntParams() {
        return this.intParams;
    }

    public HashMap<String, Long> getLongParams() {
        return this.longParams;
    }

    public HashMap<String, Float> getFloatParams() {
        return this.floatParams;
    }

    public HashMap<String, String> getStringParams() {
        return this.stringParams;
    }

    public boolean isH265Supported() {
        return this.isSinkSupportH265;
    }

    public boolean isSliceNumSplice() {
        return this.isSinkSupportSliceNumSpliceEnc;
    }

    public boolean isSliceNumAdvance() {
        return this.isSinkSupportSliceNumAdvanceEnc;
    }

    public boolean isSliceSizeAdvance() {
        return this.isSinkSupportSliceSizeAdvanceEnc;
    }

    /**
     * True when either advance slice mode was negotiated; splice modes alone do not count.
     */
    public boolean usesSliceNumAdjust() {
        return isSliceNumAdvance() || isSliceSizeAdvance();
    }
}
