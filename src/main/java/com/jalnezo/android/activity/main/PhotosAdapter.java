/*
 * Backs a RecyclerView of the stored user's photo records, newest first, and drives a multi-select
 * contextual action mode over them. The list is loaded once from the database in the constructor
 * and then kept in memory. addPhoto, updateCard and deleteSelectedPhotos edit that list and notify
 * the view. A tap opens the assessment or details screen, and a long press starts selection. From
 * then on taps toggle records in the shared selection set, which onBindViewHolder reads to
 * highlight rows. The action mode starts on the first selection; when it ends it clears the
 * selection and tells MainActivity to leave action mode.
 */
package com.jalnezo.android.activity.main;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.assessment.AssessmentActivity;
import com.jalnezo.android.activity.details.PhotoDetailsActivity;
import com.jalnezo.android.comm.ImagePredictionResultTypeDto;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.jalnezo.android.dao.PurchaseState;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotosViewHolder> {

    /**
     * In-memory copy of the user's records in display order; its indices are the adapter positions
     * the view holders read.
     */
    private List<PhotoMedicalRecord> photos;
    /**
     * Records currently chosen in action mode; because this is a HashSet, membership depends on
     * the record's equals and hashCode.
     */
    private Set<PhotoMedicalRecord> selection;
    private MainActivity activity;
    /**
     * Non-null only between startActionMode and onDestroyActionMode; the adapter checks it to
     * decide whether a tap selects or opens.
     */
    private ActionMode actionMode;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Shows the selection count as the action mode title, so three selected records give "3"; does
     * nothing outside action mode.
     */
    private void updateActionModeTitle() {
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selection.size()));
        }
    }

    /**
     * Loads every record for the stored user id from the database on the calling thread and sorts
     * them before any binding happens.
     */
    public PhotosAdapter(MainActivity activity) {
        String userId = JalneZoApplication.getPreferences().getUserId().get();
        photos = JalneZoApplication.getDatabase().photoMedicalRecordDao().getAll(userId);

        // Negating compareTo reverses the order so newer timestamps come first: for timestamps
        // (100, 200) the comparator returns 1, which puts 200 ahead of 100.
        Collections.sort(photos, (a, b) -> -a.createdAtTimestamp.compareTo(b.createdAtTimestamp));
        this.activity = activity;
        this.selection = new HashSet<>();
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Starts the contextual action bar through the activity and keeps its handle. The callback
     * below owns the cleanup when the mode ends, and enterActionMode is called only after the mode
     * has started.
     */
    private void startActionMode() {
        actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        // Deletion waits for confirmation: only OK runs deleteSelectedPhotos, and
                        // Cancel leaves the selection and the mode as they are.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.delete)
                                .setMessage(R.string.delete_confirmation)
                                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss())
                                .setPositiveButton(R.string.ok, (dialog, id) -> deleteSelectedPhotos());

                        alertDialog.show();
                        break;
                    case R.id.menu_select_all:
                        selectAllPhotos();
                        break;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends, including through finish(). Clearing the selection
                // and redrawing every row removes all highlights, and nulling actionMode puts taps
                // back into open mode.
                selection.clear();
                notifyDataSetChanged();
                actionMode = null;
                activity.exitActionMode();
            }
        });

        activity.enterActionMode();
    }

    public boolean isEmpty() {
        return photos.isEmpty();
    }

    /**
     * Inserts at the top, which keeps newest-first order when the new record is the most recent,
     * then redraws the whole list.
     */
    public void addPhoto(PhotoMedicalRecord photoMedicalRecord) {
        photos.add(0, photoMedicalRecord);
        notifyDataSetChanged();
    }

    /**
     * Swaps in the given record at the position its equals match finds, so the next bind shows the
     * new fields. A record not in the list leaves the list untouched and is only logged. select
     * also calls this to repaint a row's highlight.
     */
    public void updateCard(PhotoMedicalRecord photo) {
        if (photo == null) {
            return;
        }

        int pos = photos.indexOf(photo);
        Log.i("UPDATE", "thread:" + Thread.currentThread().getName());
        Log.i("ADAPTER", "update: #" + pos + " id:" + photo.id + " progr:" + photo.inProgress + " token:" + (photo.purchaseToken != null));
        if (pos != -1)   {
            photos.set(pos, photo);
            notifyItemChanged(pos);
        } else {
            Log.i("ADAPTER", "update failed..");
        }
    }

    /**
     * Inner class, so its listeners read and change the adapter's list, selection and action mode
     * directly.
     */
    public class PhotosViewHolder extends RecyclerView.ViewHolder {
        public final CardView cardView;
        public final RelativeLayout containerLayout;
        public final ImageView thumbnail;
        public final TextView title;
        public final TextView createdAt;
        public final ImageView riskIcon;
        public final TextView riskText;

        public PhotosViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            containerLayout = view.findViewById(R.id.container_layout);
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
            createdAt = view.findViewById(R.id.created_at);
            riskIcon = view.findViewById(R.id.risk_icon);
            riskText = view.findViewById(R.id.risk_text);
            // Listeners are set once per holder. They look up the record by the current adapter
            // position at click time, so they stay correct after the holder is rebound to another
            // row.
            view.setOnLongClickListener(this::onLongClick);
            view.setOnClickListener(this::onClick);
        }

        private void onClick(View view) {
            // Right after a full data change the row has no position until the next layout.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            PhotoMedicalRecord photo = photos.get(getAdapterPosition());
            // Outside action mode a tap opens a screen; inside it the tap toggles the record's
            // selection.
            if (actionMode == null) {

                // Records whose purchase state is not PURCHASED go to the assessment screen
                // instead of details, and no analytics event is logged for them.
                if (photo.getPurchaseState() != PurchaseState.PURCHASED) {
                    AssessmentActivity.start(activity, photo.id);
                    return;
                }

                PhotoDetailsActivity.start(activity, photo.id, false);
                // The event carries the record's risk fields and purchase flag as parameters.
                Bundle bundle = new Bundle();
                bundle.putString("risk", photo.risk);
                bundle.putString("riskPrediction", photo.riskPrediction);
                bundle.putDouble("riskConfidence", photo.riskConfidence);
                bundle.putInt("purchased", photo.purchased);
                mFirebaseAnalytics.logEvent("photo_info_requested", bundle);
            } else {
                select(photo);
            }
        }

        /**
         * Toggles the record and repaints its row, then keeps the action mode in step with the
         * selection. The last deselection finishes the mode, whose destroy callback clears state
         * and nulls actionMode. The first selection starts the mode.
         */
        private void select(PhotoMedicalRecord photo) {
            if (selection.contains(photo)) {
                selection.remove(photo);
            } else {
                selection.add(photo);
            }
            updateCard(photo);
            if (selection.isEmpty()) {
                actionMode.finish();
            } else if (actionMode == null) {
                startActionMode();
            }

            // After finish the mode is already null, so this is skipped; otherwise the title shows
            // the new count.
            updateActionModeTitle();
        }

        /**
         * Returning true consumes the long press, so the click listener does not also fire. A row
         * with no position is ignored, but the press is still consumed.
         */
        private boolean onLongClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            select(photos.get(getAdapterPosition()));
            return true;
        }
    }

    @Override
    public PhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_card, parent, false);

        return new PhotosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotosViewHolder holder, int position) {
        PhotoMedicalRecord photo = photos.get(position);

        holder.title.setText(photo.title);
        // Formats the stored millisecond timestamp as year-month-day hours:minutes in the device's
        // default locale and time zone.
        holder.createdAt.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(photo.createdAtTimestamp)));

        // Reset on every bind because the catch branch below hides the icon and holders are
        // reused.
        holder.riskIcon.setVisibility(View.VISIBLE);
        Log.i("ADAPTER", "bind: #" + position + " id:" + photo.id + " progr:" + photo.inProgress + " token:" + (photo.purchaseToken != null));
        // Rows are decided in order: no assessment first, then purchase state. Within PURCHASED, a
        // BLURRY or NOT_SKIN result shows the prefiltered icon before the risk level is looked at.
        if (!photo.hasAssessment()) {
            holder.riskIcon.setImageResource(R.drawable.ic_cancel);
            holder.riskText.setText(R.string.no_assessment);
        } else {
            switch (photo.getPurchaseState()) {
                case PURCHASED:
                    try {
                        if (photo.getPredictionResultType() == ImagePredictionResultTypeDto.BLURRY ||
                                photo.getPredictionResultType() == ImagePredictionResultTypeDto.NOT_SKIN) {
                            holder.riskIcon.setImageResource(R.drawable.ic_prefiltered);
                            holder.riskText.setText(R.string.prefiltered_gallery_descr);
                            mFirebaseAnalytics.logEvent("photo_unable_to_assess_"+photo.predictionResultType,null);
                            // This break leaves the outer purchase-state switch, so the risk-level
                            // events and icons are skipped.
                            break;
                        }
                        // These events fire on each bind of the row, including scrolls and
                        // redraws, with the risk values appended to the event name.
                        mFirebaseAnalytics.logEvent("photo_assess_result_"+photo.risk,null);
                        mFirebaseAnalytics.logEvent("photo_assess_result_"+photo.riskPrediction,null);
                        switch (photo.getRiskLevel()) {
                            case LOW:
                                holder.riskIcon.setImageResource(R.drawable.ic_check_circle);
                                holder.riskText.setText(R.string.low_risk);
                                break;
                            case MODERATE:
                                holder.riskIcon.setImageResource(R.drawable.ic_question_mark);
                                holder.riskText.setText(R.string.medium_risk);
                                break;
                            case HIGH:
                                holder.riskIcon.setImageResource(R.drawable.ic_warning);
                                holder.riskText.setText(R.string.high_risk);
                                break;
                        }
                        break;
                    } catch (NullPointerException|IllegalArgumentException ex) {
                        holder.riskIcon.setVisibility(View.INVISIBLE);
                        holder.riskText.setText("");
                        break;
                    }

                case PENDING:
                    holder.riskIcon.setImageResource(R.drawable.ic_watch_later);
                    holder.riskText.setText(R.string.purchase_pending);
                    break;
                case NOT_PURCHASED:
                case CANCELLED:
                    // Logged on every bind of such a row, like the events above.
                    mFirebaseAnalytics.logEvent("photo_assessment_not_purchased", null);

                    holder.riskIcon.setImageResource(R.drawable.ic_cancel);
                    holder.riskText.setText(R.string.not_purchased);
                    break;
            }
        }

        // Glide loads the stored file path into the thumbnail, replacing any request still running
        // for this reused view.
        if (photo.fileName != null) {
            Glide.with(activity)
                    .load(photo.fileName)
                    .into(holder.thumbnail);
        } else {
            // A recycled row would otherwise keep the previous record's photo.
            Glide.with(activity).clear(holder.thumbnail);
        }

        // Both branches set every color, because a reused holder may still carry the other state's
        // colors.
        if (selection.contains(photo)) {
            holder.containerLayout.setBackgroundColor(0xFF808080); // Grey
            holder.title.setTextColor(Color.WHITE);
            holder.createdAt.setTextColor(0xFFE0E0E0); // Light grey
            holder.riskText.setTextColor(0xFFE0E0E0);  // Light grey
        } else {
            holder.containerLayout.setBackgroundColor(Color.WHITE);
            holder.title.setTextColor(Color.BLACK);
            holder.createdAt.setTextColor(0xFF808080); // Grey
            holder.riskText.setTextColor(0xFF808080);  // Grey
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    /**
     * Adds every record and redraws all rows; records already selected are ignored by the set, so
     * the title ends up showing the number of distinct records.
     */
    void selectAllPhotos() {
        selection.addAll(photos);
        updateActionModeTitle();
        notifyDataSetChanged();
    }

    /**
     * For each selected record, cancels its reminder, drops it from the list and deletes it
     * through the DAO's deleteWithFile, all on the calling thread.
     */
    void deleteSelectedPhotos() {
        for (PhotoMedicalRecord photo : selection) {
            AssessmentActivity.cancelReminder(activity, photo);
            photos.remove(photo);
            JalneZoApplication.getDatabase().photoMedicalRecordDao().deleteWithFile(photo);
        }

        // Redraws once after all removals. Finishing the mode then runs onDestroyActionMode, which
        // clears the selection again and leaves action mode in the activity.
        notifyDataSetChanged();
        selection.clear();

        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
