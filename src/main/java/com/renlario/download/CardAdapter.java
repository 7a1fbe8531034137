/*
 * Binds a list of Song objects to RecyclerView cards in one of two modes: active cards show audio,
 * video, play and info buttons whose text, alpha and tint follow each song's state fields, while
 * passive cards react only to a tap on the whole row. The update methods find songs by id or
 * videoId, change fields in place in the shared list, and notify the RecyclerView so that bindCard
 * redraws those rows. The click listeners are shared by all holders. bindCard stores the song id
 * as each control's tag, and on a click the listener reads it back, looks the song up by id and
 * passes it to the CardActionListener.
 */
package com.renlario.download;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlario.mzy.R;

import java.io.File;
import java.util.ArrayList;

public class CardAdapter extends RecyclerView.Adapter {

    /**
     * A single instance of each listener serves every card. Cards are told apart by the view tag
     * set in bindCard, not by holder position, so clicks still resolve correctly after items move.
     */
    private final View.OnClickListener primaryClickListener = new PrimaryClickListener();
    private final View.OnClickListener secondaryClickListener = new SecondaryClickListener();
    private final View.OnClickListener toggleClickListener = new ToggleClickListener();
    private final View.OnClickListener deleteClickListener = new DeleteClickListener();
    private final View.OnClickListener rowClickListener = new RowClickListener();
    private final View.OnClickListener youtubeClickListener = new YoutubeClickListener();

    /**
     * The list is kept by reference, so the constructor and setItems share the caller's list, and
     * the update methods change Song objects inside it.
     */
    private ArrayList<Song> items;
    private Context context;
    /**
     * Pixel value passed to RoundedTransformation for every thumbnail, computed once from 4 dp.
     */
    private int thumbnailSize;

    /**
     * Selects the layout, the listeners and the view type. It should change only through
     * setPassive, which rebinds every row so all three stay in step.
     */
    private boolean passive;

    private CardActionListener listener;

    public CardAdapter(ArrayList<Song> items, Context context, CardActionListener listener, boolean passive) {
        this.items = items;
        this.context = context;
        // context must already be assigned at this point, because dpToPx reads the display metrics
        // through it.
        this.thumbnailSize = dpToPx(4);
        this.listener = listener;
        this.passive = passive;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindCard((CardViewHolder)viewHolder, position);
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
        // Every row must be redrawn, because the layout and the listeners differ between the two
        // modes.
        notifyDataSetChanged();
    }

    /**
     * One view type per mode, so a holder inflated for the other mode is never bound again.
     */
    @Override
    public int getItemViewType(int position) {
        return passive ? 1 : 0;
    }

    public void setItems(ArrayList<Song> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<Song> items) {
        // Appends into the current list object. After the constructor or setItems that is the
        // caller's own list, so the caller sees the new songs too.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        // A new list replaces the old one instead of clearing it, so a list passed in by the
        // caller keeps its contents.
        this.items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        return createCard(viewGroup, viewType);
    }

    public int dpToPx(int dp) {
        // Scales by the screen's measured horizontal dpi over the 160 baseline. For example, with
        // xdpi 403.4, dpToPx(4) = round(4 * 2.52) = 10.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ArrayList<Song> getItems() {
        return items;
    }

    /**
     * Linear scan that returns the first match, or null when there is none. Every song needs a
     * non-null videoId, because equals is called on the song's field.
     */
    public Song findItemByVideoId(String videoId) {
        for (Song item : items)
        {
            if (item.videoId.equals(videoId))
                return item;
        }
        return null;
    }

    /**
     * Returns the first song with this id, or null. The click listeners rely on that null, so a
     * click on a card whose song is no longer in the list does nothing.
     */
    public Song findItemById(int id) {
        for (Song item : items)
        {
            if (item.id == id)
                return item;
        }
        return null;
    }

    /**
     * Counts positions in iteration order, so the result matches the adapter position. Returns -1
     * when no song has the id.
     */
    public int indexOfItemId(int id) {
        int index = 0;
        for (Song item : items)
        {
            if (item.id == id)
                return  index;
            index++;
        }
        return -1;
    }

    /**
     * Relies on Song's equals through ArrayList.indexOf, and returns -1 when the song is absent.
     */
    public int indexOfItem(Song item) {
        return  items.indexOf(item);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getItemCount() - 1.
     */
    public Song getItemAt(int index) {
        return  items.get(index);
    }

    /**
     * Updates every song that has this id, not just the first, and notifies each matching position
     * on its own, so only those cards redraw.
     */
    public void setItemText(int id, String text) {
        int position = 0;
        for (Song item : items)
        {
            if (item.id == id) {
                item.text = text;
                notifyItemChanged(position);
            }
            position++;
        }
    }

    public void setItemFile(int id, File file) {
        int position = 0;
        for (Song item : items)
        {
            if (item.id == id) {
                item.file = file;
                notifyItemChanged(position);
            }
            position++;
        }
    }

    /**
     * Same scan-and-notify pattern as setItemFile, but it writes altFile.
     */
    public void setItemAltFile(int id, File file) {
        int position = 0;
        for (Song item : items)
        {
            if (item.id == id) {
                item.altFile = file;
                notifyItemChanged(position);
            }
            position++;
        }
    }

    /**
     * type 0 selects the audio fields and any other value selects the video fields. The downloaded
     * flag follows the state exactly: state 3 sets it and any other state clears it. For example,
     * setDownloadState(12, 4, 1) sets videoState to 4 and videoDownloaded to false, and the rebind
     * shows progress text on the secondary button.
     */
    public void setDownloadState(int id, int state, int type) {
        int position = 0;
        for (Song item : items)
        {
            if (item.id == id) {
                if (type == 0) {
                    item.audioState = state;
                    item.audioDownloaded = (state == 3);
                } else {
                    item.videoState = state;
                    item.videoDownloaded = (state == 3);
                }
                notifyItemChanged(position);
            }
            position++;
        }
    }

    /**
     * Writes the value into playState, which bindCard reads to choose the play button's label and
     * the row's background.
     */
    public void setItemPriority(int id, int priority) {
        int position = 0;
        for (Song item : items)
        {
            if (item.id == id) {
                item.playState = priority;
                notifyItemChanged(position);
            }
            position++;
        }
    }

    /**
     * Every song except the one with the given id gets the state. A full refresh follows, because
     * any number of rows may change.
     */
    public void setPlayStateForOthers(int id, int state) {
        for (Song item : items)
        {
            if (item.id != id) {
                item.playState = state;
            }
        }
        notifyDataSetChanged();
    }

    public void setAllPlayState(int state) {
        for (Song item : items)
        {
            item.playState = state;
        }
        notifyDataSetChanged();
    }

    /**
     * channel 0 updates audioProgress and any other value updates videoProgress. bindCard shows
     * the value only while that channel's state is 4.
     */
    public void setProgress(int id, int percent, int channel) {
        int position = 0;
        for (Song item : items)
        {
            if (item.id == id) {
                if (channel == 0)
                    item.audioProgress = percent;
                else
                    item.videoProgress = percent;
                notifyItemChanged(position);
            }
            position++;
        }
    }

    /**
     * Matches by videoId instead of id, so every card for that video is updated. The progress
     * argument is stored as the channel's state. Only a value of 0 clears the downloaded flag, and
     * bindCard checks that flag before states 0, -1 and 2.
     */
    public void setDownloadStateByVideoId(String videoId, int progress, int channel) {
        int position = 0;
        for (Song item : items)
        {
            if (item.videoId.equals(videoId)) {
                if (channel == 0) {
                    item.audioState = progress;
                    if (progress == 0)
                        item.audioDownloaded = false;
                }
                else {
                    item.videoState = progress;
                    if (progress == 0)
                        item.videoDownloaded = false;
                }
                notifyItemChanged(position);
            }
            position++;
        }
    }

    /**
     * The layout follows passive, which getItemViewType reports as viewType.
     */
    public CardViewHolder createCard(ViewGroup viewGroup, final int viewType) {
        View itemLayoutView = (passive) ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_passive, viewGroup, false)
                : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_active, viewGroup, false);
        final CardViewHolder viewHolder = new CardViewHolder(itemLayoutView);

        // Listeners and typefaces are attached once, when the holder is created. The per-row data
        // reaches the listeners later, through the tags set in bindCard.
        if (!passive) {

            // All four buttons get the same typeface, looked up through TypefaceHelper by a name
            // read from a string resource.
            viewHolder.primaryButton.setTypeface(TypefaceHelper.getTypeface(viewHolder.primaryButton.getContext(),
                    ResourceStrings.getDecodedString(context, R.string.fntwsm)));
            viewHolder.secondaryButton.setTypeface(TypefaceHelper.getTypeface(viewHolder.primaryButton.getContext(),
                    ResourceStrings.getDecodedString(context, R.string.fntwsm)));
            viewHolder.playButton.setTypeface(TypefaceHelper.getTypeface(viewHolder.primaryButton.getContext(),
                    ResourceStrings.getDecodedString(context, R.string.fntwsm)));
            viewHolder.infoButton.setTypeface(TypefaceHelper.getTypeface(viewHolder.primaryButton.getContext(),
                    ResourceStrings.getDecodedString(context, R.string.fntwsm)));

            viewHolder.primaryButton.setOnClickListener(primaryClickListener);
            viewHolder.secondaryButton.setOnClickListener(secondaryClickListener);
            viewHolder.playButton.setOnClickListener(toggleClickListener);
            viewHolder.infoButton.setOnClickListener(deleteClickListener);
            viewHolder.thumbnailView.setOnClickListener(youtubeClickListener);
        } else {
            viewHolder.cardRoot.setOnClickListener(rowClickListener);
        }

        return viewHolder;
    }

    public void bindCard(final CardViewHolder viewHolder, final int position) {
        // position must be a valid index into items. RecyclerView supplies adapter positions here.
        final Song song = items.get(position);

        // These fields are set on every bind, so a recycled holder never keeps the previous song's
        // text.
        viewHolder.titleView.setText(song.title);
        viewHolder.subtitleView.setText(song.subtitle);
        viewHolder.durationView.setText(song.getDurationText(context));
        // The Picasso tag groups all thumbnail requests so they can be paused or cancelled
        // together. fit().centerCrop() scales each image to the view's size and crops it.
        if (song.thumbnailUrl != null && !song.thumbnailUrl.isEmpty())
            PicassoHolder.getInstance(context)
                .load(song.thumbnailUrl)
                .transform(new RoundedTransformation(thumbnailSize, 0))
                .fit().centerCrop()
                .tag(ResourceStrings.getDecodedString(context, R.string.picasso_thumb_tag))
                .into(viewHolder.thumbnailView);
        else {
            // A load still pending for the song this view showed before must not replace the icon.
            PicassoHolder.getInstance(context).cancelRequest(viewHolder.thumbnailView);
            viewHolder.thumbnailView.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher));
        }


        if (!passive) {
            // Tag each control with the item id for the click listeners
            viewHolder.primaryButton.setTag(song.id);
            viewHolder.secondaryButton.setTag(song.id);
            viewHolder.playButton.setTag(song.id);
            viewHolder.infoButton.setTag(song.id);
            viewHolder.thumbnailView.setTag(song.id);

            // The info button's tint is reset to grey on every bind.
            viewHolder.infoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_400)));


            // Each state branch below sets text, alpha and tint together, because a recycled
            // holder still carries all three from its last song. A state not listed here changes
            // none of them, so the button keeps what the holder showed before.
            viewHolder.primaryButton.setVisibility(View.VISIBLE);
            if (song.audioState == 7 || song.audioState == 5) {
                viewHolder.primaryButton.setText(ResourceStrings.getDecodedString(context, R.string.icon_preparing));
                setViewAlpha(viewHolder.primaryButton, 0.6F);
                viewHolder.primaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            } else if (song.audioState == 4) {
                // audioProgress is the value stored by setProgress with channel 0, passed as the
                // argument of the format string.
                viewHolder.primaryButton.setText(String.format(ResourceStrings.getDecodedString(context, R.string.icon_dwnldng), song.audioProgress));
                setViewAlpha(viewHolder.primaryButton, 1.0F);
                viewHolder.primaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_700)));
            } else if (song.audioState == 3 || song.audioDownloaded) {
                viewHolder.primaryButton.setText(ResourceStrings.getDecodedString(context, R.string.icon_downloaded));
                setViewAlpha(viewHolder.primaryButton, 1.0F);
                viewHolder.primaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_800)));
            } else if (song.audioState == 0) {
                viewHolder.primaryButton.setText(ResourceStrings.getDecodedString(context, R.string.audio_download));
                setViewAlpha(viewHolder.primaryButton, 1.0F);
                viewHolder.primaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            } else if (song.audioState == -1) {
                setViewAlpha(viewHolder.primaryButton, 1.0F);
                viewHolder.primaryButton.setText(ResourceStrings.getDecodedString(context, R.string.icon_download_error));
                viewHolder.primaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            } else if (song.audioState == 2) {
                setViewAlpha(viewHolder.primaryButton, 1.0F);
                viewHolder.primaryButton.setText(ResourceStrings.getDecodedString(context, R.string.icon_preparing));
                viewHolder.primaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            }

            viewHolder.secondaryButton.setVisibility(View.VISIBLE);
            // Mirrors the audio branches with purple tints, except that state 2 uses the same blue
            // tint as the audio button.
            if (song.videoState == 7 || song.videoState == 5) {
                viewHolder.secondaryButton.setText(ResourceStrings.getDecodedString(context, R.string.icon_preparing));
                setViewAlpha(viewHolder.secondaryButton, 0.6F);
                viewHolder.secondaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            } else if (song.videoState == 4) {
                viewHolder.secondaryButton.setText(String.format(ResourceStrings.getDecodedString(context, R.string.icon_dwnldng), song.videoProgress));
                setViewAlpha(viewHolder.secondaryButton, 1.0F);
                viewHolder.secondaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_700)));
            } else if (song.videoState == 3 || song.videoDownloaded) {
                viewHolder.secondaryButton.setText(ResourceStrings.getDecodedString(context, R.string.icon_downloaded));
                setViewAlpha(viewHolder.secondaryButton, 1.0F);
                viewHolder.secondaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_800)));
            } else if (song.videoState == 0) {
                viewHolder.secondaryButton.setText(ResourceStrings.getDecodedString(context, R.string.video_download));
                setViewAlpha(viewHolder.secondaryButton, 1.0F);
                viewHolder.secondaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            } else if (song.videoState == -1) {
                viewHolder.secondaryButton.setText(ResourceStrings.getDecodedString(context, R.string.icon_download_error));
                setViewAlpha(viewHolder.secondaryButton, 1.0F);
                viewHolder.secondaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            } else if (song.videoState == 2) {
                setViewAlpha(viewHolder.secondaryButton, 1.0F);
                viewHolder.secondaryButton.setText(ResourceStrings.getDecodedString(context, R.string.icon_preparing));
                viewHolder.secondaryButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            }

            // playState sets both the play button and the row background: 0 gives white with the
            // play label, 2 gives blue_100 with the stop label, and 1 or 3 give a dimmed preparing
            // icon. Any other value leaves all three as the holder last showed them.
            if (song.playState == 0) {
                viewHolder.playButton.setText(ResourceStrings.getDecodedString(context, R.string.play_string_name));
                setViewAlpha(viewHolder.playButton, 1.0F);
                viewHolder.cardRoot.setBackgroundColor(context.getResources().getColor(R.color.white));
                viewHolder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            } else if (song.playState == 2) {
                viewHolder.playButton.setText(ResourceStrings.getDecodedString(context, R.string.stop_string_name));
                setViewAlpha(viewHolder.playButton, 1.0F);
                viewHolder.cardRoot.setBackgroundColor(context.getResources().getColor(R.color.blue_100));
                viewHolder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_800)));
            } else if (song.playState == 3 || song.playState == 1) {
                viewHolder.cardRoot.setBackgroundColor(context.getResources().getColor(R.color.blue_grey_50));
                viewHolder.playButton.setText(ResourceStrings.getDecodedString(context, R.string.icon_preparing));
                setViewAlpha(viewHolder.playButton, 0.6F);
                viewHolder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            }
        } else {
            // Passive rows carry the id on the root view, which is where RowClickListener reads
            // it.
            viewHolder.cardRoot.setTag(song.id);
        }
    }

    /**
     * View.setAlpha exists only from API 11, so on older releases the alpha stays unchanged.
     */
    private static void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        }
    }

    /**
     * Each callback receives the Song looked up in the current list at click time, and is never
     * called with null.
     */
    public interface CardActionListener {
        void onPrimaryClick(Song item);
        void onSecondaryClick(Song item);
        void onItemClick(Song item);
        void onDeleteClick(Song item);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout cardRoot;
        public ImageView thumbnailView;
        public TextView titleView;
        public TextView durationView;
        public TextView subtitleView;
        public AppCompatButton primaryButton;
        public AppCompatButton secondaryButton;
        public AppCompatButton playButton;
        public AppCompatButton infoButton;

        public CardViewHolder(View v) {
            super(v);
            this.cardRoot = v.findViewById(R.id.card_root_layout);
            this.titleView = v.findViewById(R.id.textView);
            this.durationView = v.findViewById(R.id.duration);
            this.thumbnailView = v.findViewById(R.id.imageView);
            this.subtitleView = v.findViewById(R.id.textView2);
            // If the layout has no button_004, infoButton is null and setText throws. The
            // exception is dropped, so the holder keeps the views it found, and only the active
            // path in bindCard reads the buttons.
            try  {
                this.primaryButton = v.findViewById(R.id.button_001);
                this.secondaryButton = v.findViewById(R.id.button_002);
                this.playButton = v.findViewById(R.id.button_003);
                this.infoButton = v.findViewById(R.id.button_004);

                infoButton.setText(ResourceStrings.getDecodedString(infoButton.getContext(), R.string.info_string_name));
            } catch (Exception ignored) {
            }
        }
    }

    private class PrimaryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag is the song id that bindCard set. Looking the song up by id, not by holder
            // position, finds its current entry.
            Integer id = (Integer) v.getTag();
            Song item = findItemById(id);
            if (item != null)
                listener.onPrimaryClick(item);
        }
    }

    private class SecondaryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Integer id = (Integer) v.getTag();
            Song item = findItemById(id);
            if (item != null)
                listener.onSecondaryClick(item);
        }
    }

    private class DeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Integer id = (Integer) v.getTag();
            Song item = findItemById(id);
            if (item != null) {
                listener.onDeleteClick(item);
            }
        }
    }

    private class YoutubeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Integer id = (Integer) v.getTag();
            Song item = findItemById(id);
            if (item != null) {
                // The URI is a scheme string from a resource followed by videoId. If starting that
                // activity throws, for example when nothing handles the scheme, the item's watch
                // URL is tried next, and a second failure is only printed.
                final Intent vndIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(ResourceStrings.getDecodedString(context, R.string.vnd_youtube_string) + item.videoId));

                final Intent httpIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(item.getWatchUrl(context)));
                try {
                    context.startActivity(vndIntent);
                }
                catch (Exception ex1) {
                    try {
                        context.startActivity(httpIntent);
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shares onItemClick with RowClickListener, so the active play button and a passive row tap
     * lead to the same callback.
     */
    private class ToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Integer id = (Integer) v.getTag();
            Song item = findItemById(id);
            if (item != null)
                listener.onItemClick(item);
        }
    }

    private class RowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Integer id = (Integer) v.getTag();
            Song item = findItemById(id);
            if (item != null)
                listener.onItemClick(item);
        }
    }

    /**
     * Paints the row with each animated value, so the animator must produce Integer colours, and
     * row must be set before the animation starts.
     */
    static class RowColorUpdater implements ValueAnimator.AnimatorUpdateListener {

        RelativeLayout row;

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            row.setBackgroundColor((Integer) animator.getAnimatedValue());
        }
    }
}
