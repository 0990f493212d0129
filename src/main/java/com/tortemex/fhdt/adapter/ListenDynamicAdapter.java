/*
 * Feeds a pinned-section list of listening updates with three row kinds chosen by each item's
 * type: 0 is a date header that stays pinned, 1 is a subscribed-program row and 2 is a
 * downloaded-program row, and types 1 and 2 share one layout and holder class. getView recycles
 * rows per type and passes program rows to setItemData, which sets the logo, divider and play
 * button, then branches into the subscribe or download helpers that draw a ProgressWheel and wire
 * download actions. Download state comes in from outside through updateProgress, which keeps the
 * audio currently downloading, and downloadFinish, which stores an id that the next bind of the
 * matching row consumes to show completion. viewStatus switches between a mode that shows the
 * progress wheels (0) and one that hides them. Several download actions broadcast
 * "action_reload_listen_dynamic" to ask for a refresh of the list.
 */
package com.tortemex.fhdt.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.activity.ListenDynamicActivity;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.DownloadAudio;
import com.tortemex.fhdt.model.DownloadProgram;
import com.tortemex.fhdt.model.ListenDynamicItem;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.NetworkUtils;
import com.tortemex.fhdt.toolbox.OnPlayClickListener;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.useraction.DownloadAction;
import com.tortemex.fhdt.view.PinnedSectionListView;
import com.tortemex.fhdt.view.ProgressWheel;
import com.tortemex.fhdt.view.Rotate3dAnimation;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ListenDynamicAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    /**
     * Must match the number of distinct values getItemViewType can return (0, 1 and 2); ListView
     * sizes its recycle pools from this count.
     */
    private static final int VIEW_TYPE_COUNT = 3;
    private List<ListenDynamicItem> list;
    private OnPlayClickListener playClickListener;
    private final LayoutInflater inflater;
    /**
     * 0 is the mode with progress wheels, the vertical line and an inset divider; any other value
     * hides the wheel and line. It is read only while binding, so a change shows on rows that are
     * bound afterwards.
     */
    private int viewStatus = 0;
    private ShowViewStatusListener listener;
    /**
     * Id of a download reported finished by downloadFinish; 0 means none pending. The first bound
     * row whose audio has this id resets it to 0 and runs the completion display, so each report
     * is shown once.
     */
    private long downloadCompleteId;
    /**
     * Audio most recently reported by updateProgress, or null before any report. Rows compare
     * their own audio with it to decide whether to draw live progress.
     */
    private DownloadAudio downloadingAudio;
    /**
     * One RecordV shared by every play click; its vid fields are overwritten just before each
     * playClickListener call, and the fixed fields are set once in the constructor.
     */
    private final RecordV mrecRecordV;

    /**
     * Only stores the value; rows already on screen keep their look until the list binds them
     * again.
     */
    public void setViewStatus(int status) {
        viewStatus = status;
    }

    /**
     * Replaces the backing list reference without notifying the list view, so the caller has to
     * trigger a refresh for the new data to show.
     */
    public void setList(List<ListenDynamicItem> list) {
        this.list = list;
    }

    /**
     * playClickListener must be the hosting ListenDynamicActivity, because binding casts it to
     * Context for Picasso and to ListenDynamicActivity for play state, dialogs and navigation.
     */
    public ListenDynamicAdapter(List<ListenDynamicItem> list, OnPlayClickListener playClickListener, int viewStatus, ShowViewStatusListener listener) {
        this.playClickListener = playClickListener;
        this.list = list;
        // Uses the application context, so the inflater does not depend on the lifetime of the
        // activity passed as the listener.
        inflater = (LayoutInflater) FMApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewStatus = viewStatus;
        this.listener = listener;
        mrecRecordV = new RecordV();
        mrecRecordV.setPtype("ra");
        mrecRecordV.setType("other");
        mrecRecordV.setTag("t4");
    }

    @Override
    public int getCount() {
        // Returns 0 once release has set the list to null, so a released adapter shows no rows.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and a null list give null instead of throwing; getItemViewType
        // uses that null to fall back to the default type.
        return list != null && position >= 0 && position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows are inserted or removed above.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder subscribeHolder = null;
        ViewHolder downloadHolder = null;
        TextViewHolder textViewHolder = null;
        // The type is taken from the item itself, so an item's type must be 0, 1 or 2 for a holder
        // to be created; the switch statements have no other case.
        final int itemViewType = getItemViewType(position);
        if (convertView == null) {
            switch (itemViewType) {
                case 0:
                    // Inflated with no parent, so the layout's own size is dropped; the explicit
                    // AbsListView params below give the header its fixed height from the dimension
                    // resource.
                    convertView = inflater.inflate(R.layout.adapter_listen_history_date, null);
                    AbsListView.LayoutParams para = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, (int) convertView.getResources().getDimension(
                            R.dimen.height_of_listen_history_date_item));
                    convertView.setLayoutParams(para);
                    textViewHolder = new TextViewHolder();
                    textViewHolder.textView = (TextView) convertView.findViewById(R.id.tv_date);
                    convertView.setTag(textViewHolder);
                    break;
                case 1:
                    // The subscribe and download cases inflate the same layout and fill the same
                    // holder fields; they differ only in which local variable holds the holder.
                    convertView = inflater.inflate(R.layout.adapter_listen_dynamic_program, null);
                    subscribeHolder = new ViewHolder();
                    subscribeHolder.progress_status = (ProgressWheel) convertView.findViewById(R.id.progress_status);
                    subscribeHolder.iv_programlogo = (ImageView) convertView.findViewById(R.id.iv_audio_logo);
                    subscribeHolder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
                    subscribeHolder.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    subscribeHolder.divider = convertView.findViewById(R.id.divider);
                    subscribeHolder.view_line = convertView.findViewById(R.id.view_line);
                    subscribeHolder.tv_programname = (TextView) convertView.findViewById(R.id.tv_audio_duration);
                    subscribeHolder.tv_subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
                    convertView.setTag(subscribeHolder);
                    break;
                case 2:
                    convertView = inflater.inflate(R.layout.adapter_listen_dynamic_program, null);
                    downloadHolder = new ViewHolder();
                    downloadHolder.iv_programlogo = (ImageView) convertView.findViewById(R.id.iv_audio_logo);
                    downloadHolder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
                    downloadHolder.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    downloadHolder.divider = convertView.findViewById(R.id.divider);
                    downloadHolder.view_line = convertView.findViewById(R.id.view_line);
                    downloadHolder.tv_programname = (TextView) convertView.findViewById(R.id.tv_audio_duration);
                    downloadHolder.tv_subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
                    downloadHolder.progress_status = (ProgressWheel) convertView.findViewById(R.id.progress_status);
                    convertView.setTag(downloadHolder);
                    break;
            }
        } else {
            // A recycled view already carries its holder in the tag, so no findViewById lookups
            // happen on this path.
            switch (itemViewType) {
                case 0:
                    textViewHolder = (TextViewHolder) convertView.getTag();
                    break;
                case 1:
                    subscribeHolder = (ViewHolder) convertView.getTag();
                    break;
                case 2:
                    downloadHolder = (ViewHolder) convertView.getTag();
                    break;
            }
        }

        // Fetched after the holder is ready; for a valid position it is non-null, since getCount
        // bounds the positions ListView asks for.
        final ListenDynamicItem item = (ListenDynamicItem) getItem(position);

        switch (itemViewType) {
            case 0:
                // Header rows show only the formatted update time of the item at this position.
                textViewHolder.textView.setText(TimeUtil.getDynamicDate(item.getDynamicUpdateTime()));
                break;
            case 1:
                setItemData(subscribeHolder, item, itemViewType, position);
                break;
            case 2:
                setItemData(downloadHolder, item, itemViewType, position);
                break;
        }
        return convertView;
    }

    /**
     * Binds everything shared by subscribe and download rows, then delegates to setSubscribeItem
     * or setDownloadItem, and wires the play button last so it reflects play state at bind time.
     */
    private void setItemData(final ViewHolder holder, final ListenDynamicItem item, final int itemViewType, final int position) {
        // Prefers the 100x100 image and falls back to the program logo; the chosen URL is also
        // passed on for the batch-download screen.
        String imgUrl = item.getImg100_100();
        if (TextUtils.isEmpty(imgUrl)) {
            imgUrl = item.getProgramLogo();
        }
        if (TextUtils.isEmpty(imgUrl)) {
            // With no URL at all, the default image is loaded directly so a recycled row does not
            // keep a previous program's logo.
            Picasso.with((Context) playClickListener).load(R.drawable.ic_mini_player_default_image).into(holder.iv_programlogo);
        } else {
            Picasso.with((Context) playClickListener).load(imgUrl).placeholder(R.drawable.ic_mini_player_default_image)
                    .error(R.drawable.ic_mini_player_default_image).into(holder.iv_programlogo);
        }
        holder.tv_programname.setText(item.getProgramName());
        ProgressWheel progressWhell = holder.progress_status;
        FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) holder.divider.getLayoutParams();
        // The divider is hidden when the next row is a date header or this is the last row.
        // Example: rows [header, program, program, header] show a divider under position 1 only.
        int nextPosition = position + 1;
        if (nextPosition < list.size()) {
            int nextViewType = getItemViewType(nextPosition);
            if (nextViewType == 0) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        // In mode 0 the divider is inset by the dimension resource and the wheel is reset to a
        // plain inner button with no outer ring and zero progress, because a recycled row may
        // still hold another item's progress; the helpers below then override this per download
        // state.
        if (viewStatus == 0) {
            para.leftMargin = (int) holder.divider.getResources().getDimension(R.dimen.left_margin_of_listen_dynamic_divider);
            holder.view_line.setVisibility(View.VISIBLE);
            progressWhell.setVisibility(View.VISIBLE);
            progressWhell.setInnerResId(R.drawable.inner_btn);
            progressWhell.setDrawOuter(false);
            progressWhell.setProgress(0);
            progressWhell.invalidate();
        } else {
            para.leftMargin = 0;
            holder.view_line.setVisibility(View.GONE);
            progressWhell.setVisibility(View.GONE);
        }
        // Tapping the wheel in mode 0 asks the host to switch to status 1 for subscribe rows or 2
        // for download rows; some helpers replace this listener later in the same bind.
        if (itemViewType == 1) {
            if (viewStatus == 0) {
                progressWhell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.showViewStatus(1);
                        }
                    }
                });
            }
            setSubscribeItem(holder, item, progressWhell, imgUrl);
        } else if (itemViewType == 2) {
            if (viewStatus == 0) {
                progressWhell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.showViewStatus(2);
                        }
                    }
                });
            }
            setDownloadItem(holder, item, progressWhell);
        }
        // Play state is asked of the activity using the item's id and type, since both row types
        // play through it.
        final ListenDynamicActivity listenDynamicActivity = ((ListenDynamicActivity) playClickListener);
        // These flags are captured when the row is bound, so the click acts on the state at bind
        // time: pause if it was playing, resume if it was paused, otherwise start playback from
        // scratch.
        final boolean programIsPlaying = listenDynamicActivity.dynamicIsPlaying(item.getId(), item.getType());
        final boolean programIsPaused = listenDynamicActivity.dynamicIsPaused(item.getId(), item.getType());
        if (programIsPlaying) {
            holder.iv_play.setImageResource(R.drawable.pause);
        } else {
            holder.iv_play.setImageResource(R.drawable.play);
        }
        // The listener is set again on every bind, so a recycled play button always acts on the
        // item it currently shows.
        holder.iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (programIsPlaying) {
                    PlayController.pause();
                } else if (programIsPaused) {
                    PlayController.play();
                } else {
                    // 播放当前项目
                    ArrayList<Audio> audioList = new ArrayList<>();
                    // A subscribe item plays only its first operator audio as a one-entry demand
                    // list starting at index 0, and then requests the neighbouring tracks by that
                    // audio's id and program id.
                    if (item.getType() == 1) {
                        audioList.add(item.getOperatorAudioList().get(0));
                        if (audioList.size() > 0) {
                            PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, 0);
                            mrecRecordV.setVid1("other");
                            mrecRecordV.setVid2("hpage");
                            mrecRecordV.setVid3(String.valueOf(item.getId()));
                            // The show-flag and record arguments are fixed here; only the vid
                            // fields of the shared record change with the item.
                            playClickListener.onListenerPlayClick(playList, false, true, mrecRecordV);
                            // 获取上一首下一首
                            PlayController.getPlayListByDirection(String.valueOf(audioList.get(0).getId()),
                                    String.valueOf(audioList.get(0).getProgramId()));
                        }
                    } else if (item.getType() == 2) {
                        // A download item plays over every downloaded audio of every download
                        // program, in program order and then audio order, so playback can move
                        // across programs.
                        ArrayList<DownloadProgram> downloadProgram = DownloadManager.getDownloadProgram();
                        if (downloadProgram != null && downloadProgram.size() > 0) {
                            for (DownloadProgram downloadProgram2 : downloadProgram) {
                                ArrayList<DownloadAudio> downloadAudio = DownloadManager
                                        .getDownloadAudio(downloadProgram2.id);
                                if (downloadAudio != null && downloadAudio.size() > 0) {
                                    for (DownloadAudio downloadAudio2 : downloadAudio) {
                                        if (downloadAudio2 != null) {
                                            audioList.add(downloadAudio2.demandAudio);
                                        }
                                    }
                                }
                            }
                        }
                        // Playback starts at this item's first downloaded audio, located in the
                        // combined list by indexOf, which depends on how DemandAudio defines
                        // equality.
                        List<DownloadAudio> tempList = item.getDownloadedAudioList();
                        if (tempList != null && tempList.size() > 0) {
                            DownloadAudio downloadAudio = tempList.get(0);
                            DemandAudio demandAudio = downloadAudio.demandAudio;
                            if (demandAudio != null) {
                                int index = audioList.indexOf(demandAudio);
                                if (audioList.size() > 0) {
                                    PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, index);
                                    mrecRecordV.setVid1("other");
                                    mrecRecordV.setVid2("hpage");
                                    mrecRecordV.setVid3(String.valueOf(item.getId()));
                                    playClickListener.onListenerPlayClick(playList, false, true, mrecRecordV);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Subtitle starts as the item title with the not-downloaded icon; the download helpers may
     * then replace both with the title and icon of the audio being downloaded.
     */
    private void setSubscribeItem(ViewHolder holder, final ListenDynamicItem item, ProgressWheel progressWhell, final String imgUrl) {
        holder.tv_subtitle.setTextColor(Color.parseColor("#999999"));
        holder.tv_subtitle.setText(item.getTitle());
        holder.iv_status.setImageDrawable(holder.iv_status.getResources().getDrawable(R.drawable.ic_dynamic_not_download));
        final List<DemandAudio> operatorAudioList = item.getOperatorAudioList();
        // A null subscribe download audio means nothing of this item is in the download system,
        // which leaves the wheel as a plain button.
        DemandAudio downloadAudio = item.getSubscribeDownloadAudio();
        if (downloadAudio == null) {
            noDownload(progressWhell);
        } else {
            haveDownload(holder, progressWhell, operatorAudioList, downloadAudio);
        }
        // The status icon either starts or resumes a single download, or opens batch download when
        // the item has several audios.
        holder.iv_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick(item, imgUrl, operatorAudioList);
            }
        });
    }

    /**
     * Branches on the adapter-wide downloadingAudio, not on this row: with no progress report yet,
     * the row shows the stored progress of its own download record, otherwise it compares ids with
     * the reported audio.
     */
    private void haveDownload(ViewHolder holder, ProgressWheel progressWhell, List<DemandAudio> operatorAudioList, DemandAudio downloadAudio) {
        final int auduioid = downloadAudio.getId();
        DownloadAudio da = DownloadAction.getDownloadingDownloadAudio(auduioid);
        if (downloadingAudio == null) {//当前没有在下载
            noDownloading(holder, progressWhell, da);
        } else {//当前有下载
            havedownloading(holder, progressWhell, operatorAudioList, downloadAudio);
        }
        // A pending completion id matching this row's download record triggers the completion
        // display and is reset there.
        if (downloadCompleteId != 0) {
            if (da != null && downloadCompleteId == da._id) {
                onDownloadComplete(progressWhell, operatorAudioList);
            }
        }
    }

    /**
     * Clears the pending id first so the completion display runs once. A single-audio item flips
     * the wheel to the downloaded image; with several audios the wheel goes back to the plain
     * button because more downloads may follow.
     */
    private void onDownloadComplete(ProgressWheel progressWhell, List<DemandAudio> operatorAudioList) {
        downloadCompleteId = 0;
        if (viewStatus == 0) {
            // Only one-audio items get the flip animation, since for them this download finishes
            // the whole item.
            if (operatorAudioList.size() == 1) {
                progressWhell.post(new SwapViews(progressWhell));
            } else {
                progressWhell.setInnerResId(R.drawable.inner_btn);
                progressWhell.setDrawOuter(false);
            }
        }
    }

    /**
     * Compares the reported audio's id field with this row's audio id to decide whether this row
     * should show live progress.
     */
    private void havedownloading(ViewHolder holder, ProgressWheel progressWhell, List<DemandAudio> operatorAudioList, DemandAudio downloadAudio) {
        if (downloadingAudio.id == downloadAudio.getId()) {//当前节目为正在下载的节目
            currentIsDownloading(holder, progressWhell, operatorAudioList, downloadAudio);
        } else {//其他节目在下载
            currentNotDownloading(holder, progressWhell);
        }
    }

    /**
     * Another audio is downloading, so this row shows an empty outer ring and the download icon.
     */
    private void currentNotDownloading(ViewHolder holder, ProgressWheel progressWhell) {
        progressWhell.setDrawOuter(true);
        progressWhell.setProgress(0);
        holder.iv_status.setImageDrawable(holder.iv_status.getResources().getDrawable(R.drawable.ic_dynamic_download));
    }

    /**
     * In mode 0, a one-audio item draws the live progress ring, while a multi-audio item shows the
     * plain button. In every mode the subtitle and icon switch to the downloading audio.
     */
    private void currentIsDownloading(ViewHolder holder, ProgressWheel progressWhell, List<DemandAudio> operatorAudioList, DemandAudio downloadAudio) {
        if (viewStatus == 0) {
            if (operatorAudioList.size() == 1) {
                progressWhell.setDrawOuter(true);
                long currentbyte = downloadingAudio.currentByte;
                long totalByte = downloadingAudio.totalByte;
                // Guards the division below: a total of 0 becomes 1 so no ArithmeticException is
                // thrown.
                if (totalByte == 0) {
                    totalByte = 1;
                }
                // Progress is in degrees of a full circle, computed in long before the cast.
                // Example: 1,500,000 of 3,000,000 bytes gives 360*1,500,000/3,000,000 = 180, a
                // half ring.
                progressWhell.setProgress((int) (360 * currentbyte / totalByte));
            } else {
                progressWhell.setInnerResId(R.drawable.inner_btn);
                progressWhell.setDrawOuter(false);
            }
            // This listener replaces the one set in setItemData, so in mode 0 tapping the wheel of
            // the downloading row controls the download instead of only switching views.
            final int auduioid = downloadAudio.getId();
            progressWhell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (DownloadAction.isAudioDownload(auduioid)) {
                        DownloadAudio da = DownloadAction.getDownloadingDownloadAudio(auduioid);
                        if (da != null) {
                            int status = DownloadManager.getInstance().translateStatus(
                                    da.status);

                            // Acts on the translated status code: 2 or 4 resumes, 0 pauses, and
                            // both broadcast a reload; any other code in mode 0 asks the host to
                            // switch to status 1.
                            if (status == 4 || status == 2) {
                                DownloadManager.resumeDownload(
                                        FMApplication.getAppContext(),
                                        da._id);
                                FMApplication.getAppContext().sendBroadcast(
                                        new Intent("action_reload_listen_dynamic"));
                            } else if (status == 0) {
                                DownloadManager.pauseDownload(
                                        FMApplication.getAppContext(),
                                        da._id);
                                FMApplication.getAppContext().sendBroadcast(
                                        new Intent("action_reload_listen_dynamic"));
                            } else if (viewStatus == 0) {
                                if (listener != null) {
                                    listener.showViewStatus(1);
                                }
                            }
                        }
                    }
                }
            });
        }
        // Shown whenever a download is reported and this row's audio matches it, including in
        // modes where the wheel is hidden.
        holder.tv_subtitle.setText(downloadingAudio.title);
        holder.iv_status.setImageResource(R.drawable.ic_dynamic_download);
    }

    /**
     * Uses the row's own download record since no progress has been reported yet. With no record,
     * the wheel keeps the reset state from setItemData and the subtitle stays the item title.
     */
    private void noDownloading(ViewHolder holder, ProgressWheel progressWhell, DownloadAudio da) {
        if (viewStatus == 0) {
            progressWhell.setDrawOuter(true);
        }
        if (da != null) {
            if (viewStatus == 0) {
                long currentbyte = da.currentByte;
                long totalByte = da.totalByte;
                if (totalByte == 0) {
                    totalByte = 1;
                }
                // Same degree formula as for live progress, with the same zero-total guard, but
                // read from the stored record.
                progressWhell.setProgress((int) (360 * currentbyte / totalByte));
            }
            holder.tv_subtitle.setText(da.title);
            holder.iv_status.setImageResource(R.drawable.ic_dynamic_download);
        }
    }

    /**
     * The subscribe item has no download, so in mode 0 the wheel is a plain button with no ring.
     */
    private void noDownload(ProgressWheel progressWhell) {
        if (viewStatus == 0) {
            progressWhell.setInnerResId(R.drawable.inner_btn);
            progressWhell.setDrawOuter(false);
        }
    }

    /**
     * Download rows always use the more icon, which haveDownloading replaces; the counts chosen
     * here pick between the finished and in-progress displays.
     */
    private void setDownloadItem(final ViewHolder holder, final ListenDynamicItem item, final ProgressWheel progressWhell) {
        holder.iv_status.setImageResource(R.drawable.live_more);
        holder.tv_subtitle.setTextColor(Color.parseColor("#999999"));
        int downloadingCount = item.getDownloadingCount();
        int downloadedCount = item.getDownloadedCount();
        if (downloadingCount == 0) {//没有正在下载的文件
            noDownloading(item, holder, progressWhell, downloadedCount);
        } else {//有正在下载的文件
            haveDownloading(holder, item, progressWhell, downloadingCount, downloadedCount);
        }
    }

    /**
     * In mode 0 the wheel shows the downloading image with a ring. The status icon then resumes
     * every download in this item's list that is in state 2 or 4, while other states are left as
     * they are.
     */
    private void haveDownloading(final ViewHolder holder, final ListenDynamicItem item, final ProgressWheel progressWhell,
                                 int downloadingCount, int downloadedCount) {
        if (viewStatus == 0) {
            progressWhell.setInnerResId(R.drawable.ic_dynamic_downloading);
            progressWhell.setDrawOuter(true);
        }
        final List<DownloadAudio> downloadingAudioList = item.getDownloadingAudioList();
        // Only the first unfinished audio drives the ring; this assumes the list is non-empty
        // whenever the downloading count is non-zero.
        final DownloadAudio downloadNotComplete = downloadingAudioList.get(0);
        if (downloadingAudio == null) {
            noCurrentDownloading(progressWhell, downloadNotComplete);
        } else {
            haveCurrentDownloading(progressWhell, downloadNotComplete);
        }
        // The pending completion id is reset here before the display runs, so it is consumed even
        // when the mode is not 0 and no animation is shown.
        if (downloadCompleteId != 0) {
            if (downloadCompleteId == downloadNotComplete._id) {
                downloadCompleteId = 0;
                if (viewStatus == 0) {
                    onDownloadComplete(progressWhell, downloadingAudioList, downloadNotComplete);
                }
            }
        }
        holder.iv_status.setImageResource(R.drawable.ic_dynamic_download);
        // The subtitle shows the number of unfinished downloads through a format string.
        holder.tv_subtitle.setText(holder.tv_subtitle.getResources().getString(R.string.listen_dynamic_download_not_complete, downloadingCount));
        // Statuses 2 and 4 both resume; every other status falls to the default case and is
        // skipped.
        holder.iv_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadingAudioList.size() > 0) {
                    for (DownloadAudio downloadAudio2 : downloadingAudioList) {
                        int status = DownloadManager.getInstance().translateStatus(
                                downloadAudio2.status);
                        switch (status) {
                            case 2:
                                DownloadManager.resumeDownload(
                                        FMApplication.getAppContext(), downloadAudio2._id);
                                break;
                            case 4:
                                DownloadManager.resumeDownload(
                                        FMApplication.getAppContext(), downloadAudio2._id);
                                break;
                            default:
                                break;
                        }
                    }

                }
            }
        });
    }

    /**
     * Only the row whose first unfinished audio matches the reported download gets live progress
     * and a pause/resume wheel; other rows keep what noCurrentDownloading-style state setItemData
     * and haveDownloading left.
     */
    private void haveCurrentDownloading(final ProgressWheel progressWhell, final DownloadAudio downloadNotComplete) {
        if (downloadNotComplete._id == downloadingAudio._id) {
            if (viewStatus == 0) {
                progressWhell.setDrawOuter(true);
                long currentbyte = downloadingAudio.currentByte;
                long totalByte = downloadingAudio.totalByte;
                if (totalByte == 0) {
                    totalByte = 1;
                }
                progressWhell.setProgress((int) (360 * currentbyte / totalByte));
            }
            // Set in every mode, but the wheel is hidden outside mode 0, so it is only reachable
            // there. The status is read from the record captured at bind time, not fetched again
            // on click.
            progressWhell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int status = DownloadManager.getInstance().translateStatus(
                            downloadNotComplete.status);

                    if (status == 4 || status == 2) {
                        DownloadManager.resumeDownload(
                                FMApplication.getAppContext(),
                                downloadNotComplete._id);
                        FMApplication.getAppContext().sendBroadcast(
                                new Intent("action_reload_listen_dynamic"));
                    } else if (status == 0) {
                        DownloadManager.pauseDownload(
                                FMApplication.getAppContext(),
                                downloadNotComplete._id);
                        FMApplication.getAppContext().sendBroadcast(
                                new Intent("action_reload_listen_dynamic"));
                    } else if (viewStatus == 0) {
                        if (listener != null) {
                            listener.showViewStatus(1);
                        }
                    }
                }
            });
        }
    }

    /**
     * No progress has been reported yet, so the ring uses the stored bytes of the first unfinished
     * audio, with the same zero-total guard.
     */
    private void noCurrentDownloading(ProgressWheel progressWhell, DownloadAudio downloadNotComplete) {
        if (viewStatus == 0) {
            progressWhell.setDrawOuter(true);
            long currentbyte = downloadNotComplete.currentByte;
            long totalByte = downloadNotComplete.totalByte;
            if (totalByte == 0) {
                totalByte = 1;
            }
            progressWhell.setProgress((int) (360 * currentbyte / totalByte));
        }
    }

    /**
     * All downloads of the item are finished: in mode 0 the wheel shows the downloaded image with
     * no ring. The subtitle changes only when at least one file is downloaded.
     */
    private void noDownloading(ListenDynamicItem item, ViewHolder holder, ProgressWheel progressWhell, int downloadedCount) {
        if (viewStatus == 0) {
            progressWhell.setInnerResId(R.drawable.ic_dynamic_downloaded);
            progressWhell.setDrawOuter(false);
        }
        if (downloadedCount > 0) {//有已下载文件
            // A cons value of 0 marks newly updated downloads with a distinct colour. One file
            // shows its title and more show a count; otherwise a grey total count is shown.
            if (item.getCons() == 0) {//更新标记
                holder.tv_subtitle.setTextColor(Color.parseColor("#e84842"));
                if (downloadedCount == 1) {//只有一条，直接显示该文件名称
                    holder.tv_subtitle.setText(item.getDownloadedAudioList().get(0).title);
                } else {//更新多条，显示"已更新n条"
                    holder.tv_subtitle.setText(FMApplication.getAppContext().getString(R.string
                            .listen_dynamic_downloaded_num, downloadedCount));
                }
            } else {//非更新标记
                holder.tv_subtitle.setTextColor(Color.parseColor("#999999"));
                holder.tv_subtitle.setText(holder.tv_subtitle.getResources().getString(R.string
                        .listen_dynamic_downloaded_num_total, downloadedCount));
            }
        }
    }

    /**
     * If a later audio in the list is still downloading, the ring is filled and a reload is
     * requested so that audio takes over the row. Otherwise the flip animation marks the item as
     * fully downloaded.
     */
    private void onDownloadComplete(ProgressWheel progressWhell, List<DownloadAudio> downloadingAudioList,
                                    DownloadAudio downloadNotComplete) {
        if (hasNextDownload(downloadingAudioList, downloadNotComplete)) {
            progressWhell.setProgress(360);
            FMApplication.getAppContext().sendBroadcast(new Intent("action_reload_listen_dynamic"));
        } else {
            progressWhell.post(new SwapViews(progressWhell));// 开始3D动画
        }
    }

    /**
     * Looks only at entries after the given one and returns true at the first one DownloadAction
     * reports as a download. Example: three entries with the first at index 0 checks indexes 1 and
     * 2.
     */
    private boolean hasNextDownload(List<DownloadAudio> downloadingAudioList, DownloadAudio firstDownloadAudio) {
        boolean hasNextDownloadAudio = false;
        // If the entry is not found, indexOf gives -1 and the scan starts at index 0, covering the
        // whole list.
        int index = downloadingAudioList.indexOf(firstDownloadAudio);
        for (int i = index + 1; i < (downloadingAudioList.size()); i++) {
            if (DownloadAction.isAudioDownload((int) downloadingAudioList.get(i).id)) {
                hasNextDownloadAudio = true;
                break;
            }
        }
        return hasNextDownloadAudio;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * The row type is the item's own type field; a null item falls back to BaseAdapter's default
     * type.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        Object item = getItem(position);
        if (item != null) {
            ListenDynamicItem ldItem = (ListenDynamicItem) item;
            type = ldItem.getType();
        } else {
            // BaseAdapter returns 0 here, so a missing item would be treated as a header row.
            type = super.getItemViewType(position);
        }
        return type;
    }

    /**
     * Only type 0, the date header, sticks to the top while scrolling.
     */
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        boolean pinned;
        pinned = viewType == 0;
        return pinned;
    }

    /**
     * Only records the id; the completion display happens when the matching row is next bound, and
     * a second call before that overwrites the first.
     */
    public void downloadFinish(long id) {
        downloadCompleteId = id;
    }

    /**
     * Looks up the downloading audio again only when the id changes, so repeated ticks for the
     * same download just overwrite currentByte. The new value appears when rows are next bound.
     */
    public void updateProgress(long id, long currentByte) {
        if (downloadingAudio == null || downloadingAudio._id != id) {
            downloadingAudio = DownloadAction.getDownloadingAudio(id);
        }
        downloadingAudio.currentByte = currentByte;
    }

    /**
     * Fills the ring and then flips the wheel edge-on in two 500 ms stages, swapping its image to
     * the downloaded state halfway, and finally requests a reload. It is posted to the view so it
     * runs on the UI thread after pending layout work.
     */
    private final class SwapViews implements Runnable {
        private ProgressWheel progressWheel;

        public SwapViews(ProgressWheel mContainer) {
            progressWheel = mContainer;
        }

        /**
         * Filling to 360 first makes the ring look complete before it rotates away.
         */
        public void run() {
            progressWheel.setProgress(360);
            // The rotation pivots on the wheel's centre, so width and height must already be laid
            // out, which posting to the view allows.
            final float centerX = progressWheel.getWidth() / 2.0f;
            final float centerY = progressWheel.getHeight() / 2.0f;
            // The first stage turns from 0 to -90 degrees, where the wheel is edge-on, so the
            // image swap in onAnimationEnd cannot be seen.
            final Rotate3dAnimation rotation = new Rotate3dAnimation(0, -90, centerX,
                    centerY, 0.0f, false);
            rotation.setDuration(500);
            rotation.setFillAfter(false);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                // With the wheel edge-on, the image changes to the downloaded state without a
                // ring, and the second stage turns from -90 to -180 to bring it back into view.
                @Override
                public void onAnimationEnd(Animation animation) {
                    progressWheel.setInnerResId(R.drawable.ic_dynamic_downloaded);
                    progressWheel.setDrawOuter(false);
                    Rotate3dAnimation secondrotation = new Rotate3dAnimation(-90, -180, centerX,
                            centerY, 0.0f, false);
                    secondrotation.setDuration(500);
                    secondrotation.setFillAfter(false);
                    secondrotation.setInterpolator(new DecelerateInterpolator());
                    secondrotation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Requested only after both stages finish, so the list refresh does
                            // not cut the animation short.
                            FMApplication.getAppContext().sendBroadcast(
                                    new Intent("action_reload_listen_dynamic"));
                        }
                    });
                    progressWheel.startAnimation(secondrotation);
                }
            });
            progressWheel.startAnimation(rotation);
        }
    }

    /**
     * A single-audio item downloads in place; an item with more audios opens the batch-download
     * screen using the item id, the default order and the row's image URL.
     */
    private void onRightClick(ListenDynamicItem item, String imgUrl, List<DemandAudio> operatorAudioList) {
        // A known download with translated status 2 or 4 is resumed through the network checks. A
        // known download in any other status gets no action here, and an audio not yet known to
        // DownloadAction starts a new download.
        if (operatorAudioList.size() == 1) {
            DemandAudio demandAudio = operatorAudioList.get(0);
            final int auduioid = demandAudio.getId();
            if (DownloadAction.isAudioDownload(auduioid)) {
                DownloadAudio da = DownloadAction.getDownloadingDownloadAudio(auduioid);
                if (da != null) {
                    int status = DownloadManager.getInstance().translateStatus(
                            da.status);

                    if (status == 4 || status == 2) {
                        resume(da._id);
                    }
                }
            } else {
                download(demandAudio, item);
            }
            // Requests a reload right away even when a confirmation dialog is still open, so rows
            // refresh before the user answers.
            FMApplication.getAppContext().sendBroadcast(new Intent("action_reload_listen_dynamic"));
        } else {
            // The play listener is cast to the activity, which is the context used for the
            // navigation.
            ActivityHelper.toBatchDownload((ListenDynamicActivity) playClickListener, String.valueOf(item.getId()), Const.PROGRAM_ORDER_TYPE_DEFAULT, imgUrl);
        }
    }

    /**
     * Resumes a download by id, subject to the network state: no connection shows a toast, and
     * mobile data asks first when the tip preference allows it.
     */
    private void resume(final long id) {
        NetworkUtils.NetworkState state = NetworkUtils.getNetworkState();
        // The tip preference defaults to true, so on mobile data a confirmation is shown unless it
        // has been turned off; confirming logs the click event and then resumes.
        boolean b = DictionaryUtils.getInstance().getBoolean("mobile_download_tip", true);
        if (state == NetworkUtils.NetworkState.NO_CONNECTION) {
            ToastTool.showDefaultNoConnectionError(FMApplication.getAppContext());
        } else if (state == NetworkUtils.NetworkState.MOBILE && b) {
            ((ListenDynamicActivity) playClickListener).showDownloadToast(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UmengProxy.onPopdownloadClickEvent("1");
                    DownloadManager.resumeDownload(FMApplication.getAppContext(),
                            id);
                }
            });
        } else {
            DownloadManager.resumeDownload(FMApplication.getAppContext(),
                    id);
        }
    }

    /**
     * Same network rules as resume, but starts a new download; the item is passed as the Program
     * whose logo is attached to the audio.
     */
    private void download(final DemandAudio demandAudio, final Program program) {
        NetworkUtils.NetworkState state = NetworkUtils.getNetworkState();
        boolean b = DictionaryUtils.getInstance().getBoolean("mobile_download_tip", true);
        if (state == NetworkUtils.NetworkState.NO_CONNECTION) {
            ToastTool.showDefaultNoConnectionError(FMApplication.getAppContext());
        } else if (state == NetworkUtils.NetworkState.MOBILE && b) {
            // The logo is set before the dialog opens, so the audio already carries it if the user
            // confirms later.
            demandAudio.setDownloadLogo(program);
            ((ListenDynamicActivity) playClickListener).showDownloadToast(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UmengProxy.onPopdownloadClickEvent("1");
                    DownloadManager.download(FMApplication.getAppContext(),
                            demandAudio);
                }
            });
        } else {
            demandAudio.setDownloadLogo(program);
            DownloadManager.download(FMApplication.getAppContext(),
                    demandAudio);
        }
    }

    /**
     * Implemented by the host to switch the list mode; the adapter passes 1 or 2 from the wheel
     * clicks.
     */
    public interface ShowViewStatusListener {
        public abstract void showViewStatus(int status);
    }

    /**
     * Drops the references to the host and data; afterwards getCount returns 0, so the list binds
     * no more rows that would need them.
     */
    public void release() {
        playClickListener = null;
        listener = null;
        list = null;
    }

    /**
     * Shared by subscribe and download rows because both inflate the same layout.
     */
    static class ViewHolder {
        ImageView iv_programlogo;
        ImageView iv_play;
        TextView tv_programname;
        TextView tv_subtitle;
        View divider;
        ProgressWheel progress_status;
        ImageView iv_status;
        View view_line;
    }

    /**
     * Holds the single date label of a pinned header row.
     */
    static class TextViewHolder {
        TextView textView;
    }
}
