/*
 * A VAST/VMAP ad overlay placed above a content player, which fetches an ad response, files its
 * ads under time keys and plays them in an ExoMedia VideoView. parseVast fills adsByTime and posts
 * checkAds. checkAds then polls once a second, picks the list for the start, the end or the next
 * five seconds, and either plays it at once or runs a five-tick countdown first. showAd,
 * onPrepared, updateProgress, onCompletion and playNextAd step through that list and pause, seek
 * and resume the IPlayer around it. Each step goes through dispatchAdEvent, which notifies the
 * listener and, for a given ad, sends the first tracking URL matching the event.
 */
package app.vast.ui;

import app.vast.player.util.TimeFormatter;
import app.vast.player.util.Log;
import app.vast.player.util.XmlUtils;
import app.vast.player.util.AdConfig;
import app.vast.player.model.AdItem;
import app.vast.player.model.VastCreative;
import app.vast.player.model.VastDocument;
import app.vast.player.model.VastLogger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.solvevia.playerads.customviews.CircularProgressBar;
import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.natives.APIRequest;
import com.ynsuper.parservast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the prepared, completion and error listener of the VideoView it creates, so playback
 * callbacks drive the move from one ad to the next.
 */
public class VastAdView extends RelativeLayout implements OnPreparedListener, OnCompletionListener, OnErrorListener {

    public static final String TAG = "VastAdView";

    public FrameLayout adContainer;
    public LinearLayout layoutProgressBefore;
    public ProgressBar progressCurrent;
    public CircularProgressBar progressTimeBefore;
    public ImageView muteImage;
    public ProgressBar loadingBar;

    public TextView skipText;
    public TextView learnMoreText;
    public TextView adTitleText;
    public TextView adsCountText;
    public VideoView videoView;

    /**
     * Seconds left before the current ad may be skipped; updateProgress recomputes it every tick
     * from the shared AdConfig value.
     */
    public long skipOffset = AdConfig.defaultSkipOffset;
    /**
     * Keys of ad slots already played; checkAds finishes only when this holds at least as many
     * entries as adsByTime has keys.
     */
    public List<String> shownTimes = new ArrayList<>();

    /**
     * Built once in setupListeners, so removeCallbacks receives the same instance that was posted
     * and can cancel the loop.
     */
    public Runnable progressUpdater;
    public Runnable adsChecker;

    public OnAdsEventListener adsEventListener;
    public IPlayer player;

    /**
     * Set by onPrepared; the countdown path only starts the ad when this is true, and muting is
     * applied only once it is.
     */
    public boolean prepared;
    public boolean thirdQuartileSent;
    public boolean midpointSent;
    /**
     * Re-entry guard for checkAds, cleared before it reschedules itself.
     */
    public boolean checkingAds = false;
    /**
     * True while a mid-content slot is counting down; onPrepared then leaves starting to checkAds.
     */
    public boolean inAdBreak;
    public boolean firstQuartileSent;
    public boolean startSent;

    /**
     * Index into currentAds of the ad showing; a value at or past its size means the list is used
     * up.
     */
    public int currentAdIndex;

    public boolean muted = false;
    /**
     * Stops requestAdsRunnable from starting a second fetch while one is running.
     */
    public boolean requesting;
    public boolean adPlaying;
    public boolean isLive;

    /**
     * Volume restored on unmute, captured from the VideoView in setupVideoView.
     */
    public float volume;

    public String urlRequest;
    public String skipLabel;

    /**
     * Keys are "start", "end", an ad id or a formatted play time; checkAds matches them against
     * the content position.
     */
    public Map<String, List<AdItem>> adsByTime = new HashMap<>();
    /**
     * List for the break in progress, usually the same list instance stored in adsByTime.
     */
    public List<AdItem> currentAds = new CopyOnWriteArrayList<>();

    /**
     * Ticks left in the countdown before a mid-content break; 5 matches the maximum set on
     * progressTimeBefore.
     */
    public int countdown = 5;

    public Thread requestThread;
    /**
     * Key of the slot whose countdown began, recorded in shownTimes when the countdown ends.
     */
    public String lastAdKey = "";
    /**
     * When set, a skip ends the whole break instead of moving to the next ad.
     */
    public boolean hideMultiAds = false;
    /**
     * True when the response held child ads directly rather than VMAP ad breaks; it decides how
     * getAdUrl picks a creative.
     */
    public boolean multiAds;

    /**
     * Fetches the ad response from urlRequest and hands it to parseVast; an empty URL or empty
     * response reports noAdsToShow and resumes content so playback never stays paused waiting for
     * ads.
     */
    public Runnable requestAdsRunnable = new Runnable() {
        @Override
        public void run() {

            // A fetch already under way makes this call return at once without touching state.
            if (requesting) return;

            requesting = true;

            if (!TextUtils.isEmpty(urlRequest)) {
                final String response = APIRequest.getRequest(urlRequest);
                if (!TextUtils.isEmpty(response)) {
                    Log.debug(TAG, "runableRequestAds xml ");
                    parseVast(response);
                } else {
                    Log.debug(TAG, "runableRequestAds xml isEmpty");
                    try {
                        // Only the listener is told, because a null ad skips tracking; a listener
                        // exception is swallowed so content still resumes.
                        dispatchAdEvent(null, AdsEvent.AdsEventType.noAdsToShow);
                    } catch (Exception e) {
                    }
                    Log.debug(TAG, "vastModel2 onResponse: null");
                    player.resume();
                }
            } else {
                player.resume();
                Log.debug(TAG, "runableRequestAds xml isEmpty");
                dispatchAdEvent(null, AdsEvent.AdsEventType.noAdsToShow);
                Log.debug(TAG, "vastModel2 onResponse: null");
            }

            // Cleared on every path through run, so a later request can proceed.
            requesting = false;
        }
    };


    /**
     * Inflates the overlay layout, looks up every control it drives and wires the listeners; the
     * controls must exist before setupListeners runs, since it styles and hooks them.
     */
    public VastAdView(final Context context) {
        super(context, null, 0);

        inflate(getContext(), R.layout.video_player_vast, this);

        TextView adsWillShow = findViewById(R.id.text_ads_will_show);
        loadingBar = findViewById(R.id.prgress_loading_ads);
        muteImage = findViewById(R.id.image_mute);
        adsCountText = findViewById(R.id.text_number_of_ads);
        adTitleText = findViewById(R.id.text_ads_title);

        progressTimeBefore = findViewById(R.id.progress_time_before);
        learnMoreText = findViewById(R.id.text_learn_more);

        adContainer = findViewById(R.id.view_container_ads);
        layoutProgressBefore = findViewById(R.id.linear_progress_show_ads_before);
        skipText = findViewById(R.id.text_skip_ads);
        progressCurrent = findViewById(R.id.progress_current_position);

        skipLabel = getResources().getString(R.string.string_can_skip_after);

        setupListeners();

        // A null ad means only the listener hears this event and no tracking URL is sent.
        dispatchAdEvent(null, AdsEvent.AdsEventType.creativeView);

    }

    /**
     * Styles the progress widgets, attaches click handlers for learn more, skip and mute, and
     * creates the two polling runnables.
     */
    public final void setupListeners() {

        loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_progress_ads), PorterDuff.Mode.SRC_IN);

        progressCurrent.setMax(100);
        progressCurrent.setProgress(0);

        progressTimeBefore.setmMaxProgress(5);
        progressTimeBefore.setTextColor(Color.WHITE);
        progressTimeBefore.setProgress(5);

        // Opens the current ad's click-through URL in a browser and reports a click; a missing ad,
        // click-through or activity falls into the catch and nothing opens.
        learnMoreText.setOnClickListener(v -> {
            try {
                AdItem adsItemsDisplay = currentAds.get(currentAdIndex);
                if (!TextUtils.isEmpty(adsItemsDisplay.getClickThrough().getUrl())) {
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsItemsDisplay.getClickThrough().getUrl()));
                    getContext().startActivity(browserIntent);
                    dispatchAdEvent(currentAds.get(currentAdIndex), AdsEvent.AdsEventType.clicked);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        skipText.setOnClickListener(v -> skipCurrentAd());
        // Toggling only works after the ad is prepared; before that a tap is ignored and muted
        // keeps its value.
        muteImage.setOnClickListener(v -> {
            if (null != videoView && prepared) {
                if (!muted) {
                    muteImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
                    videoView.setVolume(0);
                    dispatchAdEvent(null, AdsEvent.AdsEventType.mute);
                } else {
                    muteImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
                    videoView.setVolume(volume);
                    dispatchAdEvent(null, AdsEvent.AdsEventType.unmute);
                }

                muted = !muted;
            }
        });

        progressUpdater = this::updateProgress;
        adsChecker = this::checkAds;
    }

    /**
     * Advances to the next ad in currentAds. Past the last one it ends the break: it seeks content
     * back two seconds, tears down the VideoView and hides the overlay. Otherwise it stops
     * playback, clears the quartile flags and leaves starting the next ad to the following
     * checkAds tick.
     */
    public void playNextAd() {
        currentAdIndex++;
        if (currentAdIndex >= currentAds.size()) {

            // Clearing also empties the list held in adsByTime for this slot, since currentAds
            // points at it, so the slot cannot be picked again while its key still counts toward
            // completion.
            currentAds.clear();
            currentAdIndex = 0;

            int currentPosition = player.getCurentTime();
            int duration = player.getDuration();

            // -1000 marks content that has already reached its end, so no seek is done
            int seekPosition =  (currentPosition - 2000) > 0 ? (currentPosition/ 1000) < (duration / 1000) ?
                    currentPosition - 2000 : -1000 : 0;
            if (seekPosition != -1000) {
                player.seekTo(seekPosition);
                dispatchAdEvent(null, AdsEvent.AdsEventType.contentresumerequested);
            }
            if (null != videoView) {
                videoView.reset();
            }

            try {
                adContainer.removeView(videoView);
                adContainer.removeAllViews();
                videoView = null;
            } catch (Exception e) {
            }

            Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_ads);
            adContainer.startAnimation(fadeOut);

            setControlsVisibility(GONE);
            // With adPlaying false and the index reset, the next checkAds tick can reach the
            // completion test and resume content.
            adPlaying = false;
            inAdBreak = false;
        } else {
            // adPlaying is cleared so checkAds stops waiting and calls showAd for the new index on
            // its next tick.
            if (null != videoView) videoView.stopPlayback();
            adPlaying = false;
            startSent = false;
            thirdQuartileSent = false;
            midpointSent = false;
            firstQuartileSent = false;
            Log.debug(TAG, "checkProgressAds : >= 99 : " + 99 + "%   currentListVast: " + currentAds.get(0).getTitle());
            // Sent with a null ad, so listeners are told but no tracking URL is fired.
            dispatchAdEvent(null, AdsEvent.AdsEventType.complete);
        }
    }

    /**
     * VideoView callback once the ad stream is ready. Outside a countdown break it starts the ad
     * now, applies the remembered mute state and begins the progress loop. During a countdown it
     * only records readiness.
     */
    public void onPrepared() {
        prepared = true;

        if (!inAdBreak) {

            loadingBar.setVisibility(GONE);
            videoView.start();
            // setMuted acts only after prepared is true, so a mute chosen before loading takes
            // effect here.
            setMuted(muted);

            AdItem item = null;

            try {
                if (currentAds != null && currentAds.size() > 0)
                    item = currentAds.get(currentAdIndex);
            } catch (Exception e) {
            }

            dispatchAdEvent(item, AdsEvent.AdsEventType.loaded);

            // The progress loop reposts itself each second until videoView becomes null. After a
            // countdown, checkAds schedules it when it starts the ad.
            postDelayed(progressUpdater, 1000);
        }
    }


    /**
     * Stops the progress loop for the finished ad before playNextAd changes the index, so no tick
     * reads the wrong ad.
     */
    public void onCompletion() {
        removeCallbacks(progressUpdater);
        if (null != currentAds)
            playNextAd();

    }

    /**
     * Reports the skip for the current ad and moves on. With hideMultiAds set, the index jumps to
     * the list size, so playNextAd goes past the end; for example, 3 ads at index 0 become index 4
     * and the break ends.
     */
    public void skipCurrentAd() {
        try {
            dispatchAdEvent(currentAds.get(currentAdIndex), AdsEvent.AdsEventType.skipped);
        } catch (Exception e) {
        }

        if (hideMultiAds) {
            currentAdIndex = currentAds.size();
        }

        playNextAd();
    }

    /**
     * Treats a playback error as a skip, then reports it. Returning true tells the VideoView the
     * error was handled.
     */
    public boolean onError(Exception e) {
        skipCurrentAd();
        dispatchAdEvent(null, AdsEvent.AdsEventType.playError);
        Log.debug(TAG, "onError Exception: " + e.getMessage());

        return true;

    }

    /**
     * Makes this view receive the VideoView's prepared, completion and error callbacks, and keeps
     * a nonzero volume for unmuting.
     */
    public final void setupVideoView() {
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        volume = videoView.getVolume();
        // A reported volume of zero would make unmute silent, so half volume is used instead.
        if (volume <= 0) {
            volume = 0.5f;
        }

        muteImage.setImageResource(R.drawable.icon_unmute);
    }

    /**
     * Parses a VAST or VMAP response into adsByTime, then posts checkAds to run on the view's
     * message queue. A response with child ads is filed under one key; otherwise each VMAP ad
     * break's AdSource is parsed into its own AdItem.
     */
    public final void parseVast(String vastXml) {

        Document document = XmlUtils.parse(vastXml);
        AdItem vastAds = new AdItem(document);

        if (vastAds.getChildAds().size() == 0) {
            multiAds = false;

            VastDocument vastDocument = new VastDocument(document);
            List<AdItem> adsVastItem = new ArrayList<>(5);

            // VMAP path: every AdBreak carries a timeOffset, and each AdSource child holds an
            // embedded ad document that is decoded and parsed separately.
            final NodeList adBreaks = vastDocument.document.getElementsByTagName("vmap:AdBreak");

            for (int i = 0, length = adBreaks.getLength(); i < length; i++) {
                final Node adBreak = adBreaks.item(i);
                String timeOffset = XmlUtils.getAttribute(adBreak, "timeOffset");
                final NodeList childNodes = adBreak.getChildNodes();
                for (int index = 0; index < childNodes.getLength(); index++) {
                    final Node item = childNodes.item(index);
                    if (item.getNodeName().equalsIgnoreCase("vmap:AdSource")) {
                        String adSourceXml = item.getTextContent();

                        adSourceXml = TimeFormatter.decode(adSourceXml.trim());
                        AdItem adItem = new AdItem(XmlUtils.parse(adSourceXml));
                        adItem.timeOffset = timeOffset;
                        adsVastItem.add(adItem);
                    }
                }
            }

            // Ads are grouped by id, so several ad breaks with the same id play as one list, in
            // document order.
            for (AdItem vastItem : adsVastItem) {
                String rowNameTime = vastItem.getId();
                if (adsByTime.containsKey(rowNameTime)) {
                    List<AdItem> keyAds = adsByTime.get(rowNameTime);
                    if (null == keyAds) keyAds = new CopyOnWriteArrayList<>();
                    keyAds.add(vastItem);
                    adsByTime.remove(rowNameTime);
                    adsByTime.put(rowNameTime, keyAds);
                } else {
                    List<AdItem> keyAds = new CopyOnWriteArrayList<>();
                    keyAds.add(vastItem);
                    adsByTime.put(rowNameTime, keyAds);
                }
            }
        } else {
            multiAds = true;
            String currentTime;
            // Multi-ad path: when the ad has no id, the key is the content time plus five seconds,
            // the same look-ahead checkAds uses. For example, at 65 s it is format(70), so the
            // next check finds it.
            int currentPosition = player.getCurentTime() / 1000;

            if (currentPosition > 0) {
                currentTime = TimeFormatter.format(currentPosition + 5);
            } else currentTime = TimeFormatter.format(currentPosition);

            String rowNameTime = vastAds.getId();
            if (TextUtils.isEmpty(rowNameTime)) {
                if (currentTime.equals("00:00:00")) rowNameTime = "start";
                else rowNameTime = currentTime;
            }

            // A key equal to 00:00:00 is renamed "start" so checkAds plays it as the pre-roll.
            if (rowNameTime.equals("00:00:00")) rowNameTime = "start";

            List<AdItem> childAds = vastAds.getChildAds();
            if (childAds.size() > 0) {
                // put replaces any list already filed under this key.
                adsByTime.put(rowNameTime, childAds);
            } else {
                Log.debug(TAG, "Mediafire : null" + childAds.size());
            }

            Log.debug(TAG, "getMediaFiles key " + rowNameTime);
        }

        // Posted even when nothing was added, so checkAds can reach its completion test and resume
        // content.
        adContainer.post(adsChecker);

    }

    /**
     * Plays one ad from currentAds: pauses content, marks its key as shown, creates the VideoView
     * if needed, shows the controls and loads the media URL. It then reads the skip offset and
     * raises adPlaying, which holds checkAds off until playNextAd clears it.
     */
    public final void showAd(AdItem currentItem) {
        String adUrl = getAdUrl(currentItem);

        Log.debug(TAG, "checkScreenForAdsAndShow: " + adUrl);

        String rowTimeAds = currentItem.getId();
        player.pause();

        skipText.setVisibility(GONE);

        boolean show = shownTimes != null && shownTimes.contains(rowTimeAds);
        if (shownTimes == null) shownTimes = new CopyOnWriteArrayList<>();

        if (!show) {
            shownTimes.add(rowTimeAds);
        }

        if (videoView == null) {
            videoView = new VideoView(getContext());
            setupVideoView();

            FrameLayout.LayoutParams surfParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            adContainer.addView(videoView, surfParams);

        }

        // Fades in only for the first ad of a break, so later ads in the same list switch without
        // the animation.
        if (currentAdIndex <= 0) {
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_ads);
            adContainer.startAnimation(fadeIn);
        }

        progressCurrent.setVisibility(VISIBLE);
        loadingBar.setVisibility(VISIBLE);
        muteImage.setVisibility(VISIBLE);
        learnMoreText.setVisibility(VISIBLE);
        adContainer.setVisibility(VISIBLE);
        videoView.setVisibility(VISIBLE);
        adTitleText.setVisibility(VISIBLE);
        adTitleText.setText(currentItem.getTitle());

        // Stops any playback left from a previous ad before the new URI is set.
        if (null != videoView) {
            try {
                videoView.stopPlayback();
            } catch (Exception e) {
            }

        }

        Uri advertsUri;
        try {
            advertsUri = Uri.parse(adUrl);
            if (advertsUri == null) {
                throw new NullPointerException("Adverts uri is null.");
            }
        } catch (Exception e) {
            // A null URL makes Uri.parse fail, and the ad is skipped; skipping clears adPlaying so
            // checkAds moves on.
            adPlaying = true;
            dispatchAdEvent(currentAds.get(currentAdIndex), AdsEvent.AdsEventType.contentpauserequested);
            skipCurrentAd();
            return;
        }

        videoView.setVideoURI(advertsUri);

        dispatchAdEvent(currentItem, AdsEvent.AdsEventType.adbuffering);
        // Default used when no Linear node exists: "00:00:05" becomes 5 seconds.
        String skipOffsetTime = "00:00:05";
        try {
            VastLogger.log(AdItem.TAG, "getLinearAttributes");
            final XPathFactory xPathFactory = XPathFactory.newInstance();
            final XPath xPath = xPathFactory.newXPath();

            try {
                // "//Linear" is evaluated from the document root, so every Linear element in the
                // item's document is visited and the last one's skipoffset is kept.
                final NodeList linearNodes = (NodeList)xPath.evaluate("//Linear", currentItem.node, XPathConstants.NODESET);

                if(linearNodes!=null) {
                    for (int i = 0; i < linearNodes.getLength(); i++) {
                        final Node item = linearNodes.item(i);
                        skipOffsetTime = XmlUtils.getAttribute(item, "skipoffset");
                    }
                }
            } catch (Exception e) {
                VastLogger.log(AdItem.TAG, e.getMessage(), e);
                skipOffsetTime = null;
            }

            // Parses hh:mm:ss into seconds, for example "00:00:15" gives 15. A missing attribute
            // or another format fails here, and 6 seconds is used.
            final String[] split = skipOffsetTime.split(":");
            final int h = Integer.parseInt(split[0]);
            final int m = Integer.parseInt(split[1]);
            final int s = Integer.parseInt(split[2]);
            // The value is stored in the static AdConfig field, so it is shared with every other
            // instance and read again by updateProgress.
            AdConfig.defaultSkipOffset = (h * 3600) + (m * 60) + s;
        } catch (Exception e) {
            AdConfig.defaultSkipOffset = 6;
        }

        skipOffset = AdConfig.defaultSkipOffset;
        updateAdCounter();

        if (adsEventListener != null) {
            dispatchAdEvent(currentItem, AdsEvent.AdsEventType.loaded);
        }

        adPlaying = true;
        // adPlaying is set before this dispatch, so checkAds keeps waiting while the ad loads.
        dispatchAdEvent(currentAds.get(currentAdIndex), AdsEvent.AdsEventType.contentpauserequested);

    }

    /**
     * Picks the media URL for an ad. VMAP items choose by view size through selectCreative;
     * multi-ad items take the first creative, or an empty string when there is none.
     */
    public final String getAdUrl(AdItem currentItem) {
        if (!multiAds) {

            VastCreative videoFile = selectCreative(getWidth(), getHeight(), currentItem.getCreatives());
            return videoFile.url;
        } else {
            try {
                return currentItem.getCreatives().get(0).url;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Reports whether a slot key was already shown, creating the list first when it is null.
     */
    public final boolean hasShownTime(String timeToCheck) {
        if (null != shownTimes) {
            return shownTimes.contains(timeToCheck);
        }
        shownTimes = new CopyOnWriteArrayList<>();
        return false;
    }

    /**
     * Polling loop that reposts itself every second until every slot is used up. It waits while an
     * ad plays, then chooses the list for the start, the end or the time five seconds ahead. Lists
     * at the start or end play straight away through showAd; a list found ahead runs the countdown
     * first. When no list is left and every key has been shown, it stops, reports completion and
     * resumes content.
     */
    public final void checkAds() {

        if (adPlaying) {
            adContainer.postDelayed(adsChecker, 1000);
            return;
        }

        if (!checkingAds && null != player) {
            boolean onComplete = false;
            checkingAds = true;

            int stopAt = player.getDuration();
            int currentPosition = player.getCurentTime();
            // Looks five seconds ahead, so a slot filed for 65 s is found while content is at 60 s
            // and the countdown can run before it.
            String key = TimeFormatter.format(player.getCurentTime() / 1000 + 5);

            Log.debug(TAG, "currentPosition):  " + currentPosition + " duration:  " + stopAt +
                    " | listTimeOfSetShowed" + this.shownTimes.size() + "   | mapListVAST: " +
                    " " + adsByTime.keySet().size() + " hideMultiAds: " + hideMultiAds);

            // Within the first second of content, the "start" list plays as a pre-roll without a
            // countdown.
            if (currentPosition <= 1000) {

                inAdBreak = false;
                currentAds = adsByTime.get("start");

                if (currentAds != null && !currentAds.isEmpty()) {
                    player.pause();
                }

            } else if ((currentPosition / 1000) >= (stopAt / 1000)) {
                inAdBreak = false;
                currentAds = adsByTime.get("end");
            } else if (adsByTime.containsKey(key)) {
                inAdBreak = true;
                currentAds = adsByTime.get(key);
            }

            if (currentAds != null && !currentAds.isEmpty()) {
                //Check ads đầu tiên có đang hiển thị - là ADS BEFORE - hay không
                if (inAdBreak) {

                    if (layoutProgressBefore.getVisibility() != View.VISIBLE)
                        layoutProgressBefore.setVisibility(View.VISIBLE);

                    progressTimeBefore.setProgress(countdown);
                    Log.debug(TAG, "checkAdsBefore TIME_CHECK_ADS_BEFORE: " + countdown);

                    // On the first tick of the countdown, the first ad's URI is loaded so it can
                    // prepare while the countdown runs; onPrepared sees inAdBreak and does not
                    // start it.
                    if (countdown == 5) {
                        Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.translate_left_right);
                        layoutProgressBefore.startAnimation(slideIn);
                        if (null == videoView) {

                            videoView = new VideoView(getContext());
                            setupVideoView();

                            FrameLayout.LayoutParams surfParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                            adContainer.addView(videoView, surfParams);

                        }
                        if (null != videoView) videoView.stopPlayback();

                        prepared = false;
                        currentAdIndex = 0;
                        if (null != currentAds && currentAdIndex < (currentAds.size())) {
                            AdItem beforeElement = currentAds.get(currentAdIndex);

                            lastAdKey = beforeElement.getId();
                            String vastUri = getAdUrl(beforeElement);
                            if (!TextUtils.isEmpty(vastUri)) {

                                videoView.setVideoURI(Uri.parse(vastUri));
                                dispatchAdEvent(beforeElement, AdsEvent.AdsEventType.adbreakready);

                            }
                        }
                    }

                    // Ticks run with countdown 5, 4, 3, 2, 1, 0 and then -1, so the ad starts on
                    // the seventh tick, about six seconds after the countdown appears.
                    if (countdown < 0) {

                        Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.translate_right_left);
                        layoutProgressBefore.startAnimation(slideOut);

                        inAdBreak = false;

                        if (!hasShownTime(lastAdKey))
                            shownTimes.add(lastAdKey);

                        countdown = 5;
                        layoutProgressBefore.setVisibility(View.GONE);

                        // If the ad has not prepared yet it is not started here; with inAdBreak
                        // now false, a later tick plays it through showAd instead.
                        if (prepared && videoView != null) {
                            player.pause();
                            setControlsVisibility(View.VISIBLE);
                            loadingBar.setVisibility(GONE);
                            updateAdCounter();
                            adPlaying = true;
                            videoView.start();
                            postDelayed(progressUpdater, 1000);

                        }

                        layoutProgressBefore.setVisibility(GONE);
                    } else {
                        countdown--;
                    }

                } else {

                    boolean isAdShowing = adContainer.getVisibility() == View.VISIBLE;

                    // Calls showAd while the index is still inside the list; a failure skips to
                    // the next ad.
                    if (!isAdShowing || currentAdIndex < currentAds.size()) {
                        try {
                            Log.debug(TAG, "checkAds numberOfAds multi " + currentAdIndex + " of " + currentAds.size());
                            showAd(currentAds.get(currentAdIndex));
                        } catch (Exception e) {
                            skipCurrentAd();
                        }
                    }

                }
            }

            checkingAds = false;
            // After playNextAd clears the list, the index is 0 and the size is 0, so the first
            // half holds; completion then needs every key counted in shownTimes.
            if ((currentAds == null ||
                    currentAdIndex >= currentAds.size()) && shownTimes.size() >= adsByTime.keySet().size()) {

                onComplete = true;
                adContainer.removeCallbacks(adsChecker);

                if (null != currentAds && !currentAds.isEmpty()) {
                    try {
                        dispatchAdEvent(currentAds.get(currentAdIndex), AdsEvent.AdsEventType.alladscompleted);
                    } catch (Exception e) {
                    }
                } else
                    dispatchAdEvent(null, AdsEvent.AdsEventType.alladscompleted);

                player.resume();
            }

            if (onComplete)
                return;
        }
        adContainer.postDelayed(adsChecker, 1000);

    }

    /**
     * Shows "N of M Ads" only when the break has more than one ad; for example, index 1 of 3 reads
     * "2 of 3 Ads".
     */
    public final void updateAdCounter() {

        if (currentAds.size() > 1) {
            adsCountText.setVisibility(View.VISIBLE);
            adsCountText.setText(String.format("%d of %d Ads", (currentAdIndex + 1), currentAds.size()));
        } else {
            adsCountText.setVisibility(View.GONE);
            adsCountText.setText("");
        }

    }

    /**
     * Sends an event to the listener and, when an ad is given, pings its tracking URL for that
     * event type. Tracking entries are gathered from the Linear and NonLinearAds TrackingEvents of
     * InLine and Wrapper ads; only the first URL stored for the type is requested.
     */
    public final void dispatchAdEvent(final AdItem ad, final AdsEvent.AdsEventType type) {
        AdsEvent event = new AdsEvent() {
            @Override
            public AdsEventType getType() {
                return type;
            }

            @Override
            public AdItem getAds() {
                return ad;
            }
        };

        if (adsEventListener != null)
            adsEventListener.onAdsEventListener(event);

        if (ad != null) {
            VastLogger.log(AdItem.TAG, "getTrackingUrls");
            Map<AdsEvent.AdsEventType, List<String>> trackingEvents = new HashMap<>();
            final XPathFactory factory = XPathFactory.newInstance();
            final XPath xPath = factory.newXPath();
            try {
                // Absolute paths run from the root of the document holding ad.node, whichever node
                // is passed.
                final NodeList nodes = (NodeList) xPath.evaluate("/VAST/Ad/InLine/Creatives/Creative/Linear/TrackingEvents/Tracking" +
                        "|/VAST/Ad/InLine/Creatives/Creative/NonLinearAds/TrackingEvents/Tracking" +
                        "|/VAST/Ad/Wrapper/Creatives/Creative/Linear/TrackingEvents/Tracking" +
                        "|/VAST/Ad/Wrapper/Creatives/Creative/NonLinearAds/TrackingEvents/Tracking", ad.node, XPathConstants.NODESET);

                if (nodes != null) {
                    for (int i = 0; i < nodes.getLength(); i++) {
                        final Node node = nodes.item(i);
                        final String eventName = node.getAttributes().getNamedItem("event").getNodeValue();
                        AdsEvent.AdsEventType eventType;
                        try {
                            // The event attribute must match an AdsEventType constant name
                            // exactly; other names are skipped.
                            eventType = AdsEvent.AdsEventType.valueOf(eventName);
                        } catch (IllegalArgumentException e) {
                            final String message = "Event:" + eventName + " is not valid. Skipping it.";
                            if (VastLogger.enabled) {
                                System.out.println(AdItem.TAG + " : " + message);
                            }
                            continue;
                        }
                        String trackingUrl = XmlUtils.getText(node);
                        if (trackingEvents.containsKey(eventType)) {
                            final List<String> existingTrackingUrls = trackingEvents.get(eventType);
                            existingTrackingUrls.add(trackingUrl);
                        } else {
                            final List<String> urls = new ArrayList<>();
                            urls.add(trackingUrl);
                            trackingEvents.put(eventType, urls);
                        }
                    }
                }
            } catch (Exception e) {
                VastLogger.log(AdItem.TAG, e.getMessage(), e);
                // Any XPath or attribute failure drops all tracking for this call; the listener
                // has already been notified.
                trackingEvents = null;
            }

            if(trackingEvents!=null) {
                if (trackingEvents.containsKey(type) && trackingEvents.get(type) != null && trackingEvents.get(type).size() > 0) {
                    try {
                        APIRequest.postRequest(trackingEvents.get(type).get(0));
                    } catch (Exception e) {
                    }
                }
            }
        }

    }


    /**
     * Applies one visibility to every overlay control and the ad container at once; used to hide
     * everything when a break ends and to show it when a countdown break starts.
     */
    public final void setControlsVisibility(int status) {

        loadingBar.setVisibility(status);
        progressCurrent.setVisibility(status);
        layoutProgressBefore.setVisibility(status);
        muteImage.setVisibility(status);
        learnMoreText.setVisibility(status);
        skipText.setVisibility(status);
        adsCountText.setVisibility(status);
        adContainer.setVisibility(status);
        adTitleText.setVisibility(status);
    }

    /**
     * Sorts the creatives by pixel area, smallest first, and returns the first one at least as
     * wide and as tall as the view. If none is that large it returns the largest; an empty list
     * gives a fresh VastCreative. For example, a 1080x608 view with 640x360, 1280x720 and
     * 1920x1080 picks 1280x720. The sort reorders the caller's list in place.
     */
    public final VastCreative selectCreative(int width, int height, final List<VastCreative> creatives) {
        Collections.sort(creatives, VastAdView::compareCreatives);
        VastCreative videoFileSelected = new VastCreative();
        for (VastCreative videoFile : creatives) {

            if (videoFile.width >= width && videoFile.height >= height) {
                return videoFile;
            }

        }

        if (videoFileSelected.url == null && creatives.size() > 0) {
            try {
                return creatives.get(creatives.size() - 1);
            } catch (Exception e) {
            }
        }

        return videoFileSelected;
    }

    /**
     * Orders creatives by width times height; equal areas return 1, so the result is never 0.
     */
    public static int compareCreatives(VastCreative creative1, VastCreative creative2) {
        int area1 = creative1.width * creative1.height;
        int area2 = creative2.width * creative2.height;
        return area1 >= area2 ? 1 : -1;
    }

    /**
     * Runs once a second while an ad plays, reposting itself until videoView is null. It sends
     * adprogress and at most one quartile event per tick, updates the progress bar, and counts
     * down the skip label.
     */
    @SuppressLint("SetTextI18n")
    public final void updateProgress() {
        if (videoView == null) {
            return;
        }

        // For example, 7500 ms of a 30000 ms ad gives 25. The result can pass 100 only if the
        // position exceeds the duration.
        int percent = (int) (((float) videoView.getCurrentPosition() / videoView.getDuration()) * 100);

        try {
            dispatchAdEvent(currentAds.get(currentAdIndex), AdsEvent.AdsEventType.adprogress);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the highest band reached fires on a tick, and each flag keeps its event to once per
        // ad. A jump from under 25 straight to 50 therefore never sends firstQuartile.
        if (percent >= 75) {
            if (!thirdQuartileSent) {

                Log.debug(TAG, "checkProgressAds : >= 75 : " + percent + "%   numberAdsShow: " + currentAdIndex);

                dispatchAdEvent(currentAds.get(currentAdIndex), AdsEvent.AdsEventType.thirdQuartile);
                thirdQuartileSent = true;
            }
        } else if (percent >= 50) {
            if (!midpointSent) {

                Log.debug(TAG, "checkProgressAds : >= 50 : " + percent + "%   numberAdsShow: " + currentAdIndex);
                dispatchAdEvent(currentAds.get(currentAdIndex), AdsEvent.AdsEventType.midpoint);
                midpointSent = true;
            }
        } else if (percent >= 25) {

            if (!firstQuartileSent) {

                Log.debug(TAG, "checkProgressAds : >= 25 : " + percent + "%   numberAdsShow: " + currentAdIndex);
                dispatchAdEvent(currentAds.get(currentAdIndex), AdsEvent.AdsEventType.firstQuartile);
                firstQuartileSent = true;

            }
        } else if (percent >= 0) {

            if (!startSent) {

                Log.debug(TAG, "checkProgressAds : >= 0 : " + percent + "%   numberAdsShow: " + currentAdIndex);
                dispatchAdEvent(currentAds.get(currentAdIndex), AdsEvent.AdsEventType.start);
                startSent = true;

            }
        }

        progressCurrent.setProgress(percent);

        // Whole seconds of the ad are subtracted from the shared skip offset; for example, an
        // offset of 5 at 2300 ms leaves 3 and the label reads "<skipLabel> 3".
        skipOffset = AdConfig.defaultSkipOffset - videoView.getCurrentPosition() / 1000;

        if (skipOffset > 0) {

            if (videoView.isPlaying()) {
                skipText.setVisibility(View.VISIBLE);
            } else {
                skipText.setVisibility(View.GONE);
            }

            skipText.setText(skipLabel + " " + skipOffset);
            // The skip control stays disabled until the offset reaches zero, then shows the
            // skipable text and accepts taps.
            skipText.setEnabled(false);
        } else {
            skipText.setText(getContext().getString(R.string.string_skipable));
            skipText.setEnabled(true);
        }

        postDelayed(progressUpdater, 1000);
    }

    /**
     * Records the mute state and applies it only to a prepared VideoView, where it also reports
     * mute or unmute. Before that, onPrepared applies the stored value.
     */
    public final void setMuted(boolean mutedAd) {
        if (videoView == null) {
            this.muted = mutedAd;
            return;
        }

        if (prepared) {

            if (mutedAd) {
                muteImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
                videoView.setVolume(0);
                dispatchAdEvent(null, AdsEvent.AdsEventType.mute);

            } else {
                muteImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
                videoView.setVolume(volume);
                dispatchAdEvent(null, AdsEvent.AdsEventType.unmute);
            }

        }

        this.muted = mutedAd;
    }

    /**
     * Returns the view to its empty state: stops the request thread, cancels both polling loops,
     * drops all slots and shown keys, removes the VideoView and hides the overlay. Exceptions from
     * stopping a missing or already ended thread are printed and ignored.
     */
    public void reset() {

        try {

            requestThread.stop();
        } catch (Exception e) {

            e.printStackTrace();
        }
        requesting = false;
        // Each loop is cancelled on the view it was posted to: checkAds through adContainer,
        // updateProgress through this view.
        adContainer.removeCallbacks(adsChecker);

        removeCallbacks(progressUpdater);
        shownTimes.clear();
        adsByTime.clear();

        if (null != currentAds) {
            currentAds.clear();
        }

        adPlaying = false;
        checkingAds = false;
        currentAdIndex = 0;

        lastAdKey = "";

        countdown = 5;
        if (null != videoView) {
            try {

                adContainer.removeView(videoView);
                adContainer.removeAllViews();
                videoView = null;
            } catch (Exception e) {
            }

        }
        multiAds = false;
        prepared = false;
        inAdBreak = false;
        // Takes the shared AdConfig value, which may hold the last ad's skip offset rather than a
        // fixed default.
        skipOffset = AdConfig.defaultSkipOffset;
        adPlaying = false;

        setControlsVisibility(GONE);
    }

}
