/*
 * Full-screen dialog that lists stored record files of one type and posts the user's choices as
 * PlaybackEvent objects on the default EventBus. onCreate opens the record DAO and the empty list,
 * onCreateView binds the views through ButterKnife, and onViewCreated blocks the back key, checks
 * the starting type box and installs the adapter. A type change does not query anything here: the
 * owner refills the list through loadRecords and toggles the spinner through showProgress. Both
 * need the views bound, so they only work between onViewCreated and onDestroyView. Posted actions
 * are 0 for return, 1 for a tapped record and 2 for a chosen type.
 */
package com.melbedex.edr.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.melbedex.edr.R;
import com.melbedex.edr.greendao.UsbRecordDaoMaster;
import com.melbedex.edr.usb.UsbRecordFile;
import com.melbedex.edr.util.PlaybackEvent;
import com.melbedex.edr.util.PrefKeys;
import com.melbedex.edr.greendao.UsbRecordFileDao;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PlaybackDialog extends DialogFragment {

    @BindView(R.id.rcv)
    RecyclerView rcv;
    @BindView(R.id.cb0)
    CheckBox cb0;
    @BindView(R.id.cb1)
    CheckBox cb1;
    @BindView(R.id.cb2)
    CheckBox cb2;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.container_progress)
    PercentRelativeLayout containerProgress;
    @BindView(R.id.btnReturn)
    ImageButton btnReturn;

    /**
     * The type is stored under "extra" and picks the box onViewCreated checks: 0, 1 or 2 select
     * cb0, cb1 or cb2, and any other value leaves all three unchecked but still posts it.
     */
    public static PlaybackDialog newInstance(int type) {
        PlaybackDialog playbackDialog = new PlaybackDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("extra", type);
        playbackDialog.setArguments(bundle);
        return playbackDialog;
    }


    @BindView(R.id.textTitle)
    TextView textTitle;
    private Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style has to be in place before the dialog window is built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_NoActionBar);
        records = new ArrayList<>();
        // The DAO session is keyed by PrefKeys.recordFilesTableKey, and loadRecords queries
        // through this DAO.
        recordDao = UsbRecordDaoMaster.newDevSession(getActivity(), PrefKeys.recordFilesTableKey).getUsbRecordFileDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_playback, parent);
        // Kept so onDestroyView can clear the bound fields and click listeners.
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    @OnClick({R.id.btnReturn, R.id.cb0, R.id.cb1, R.id.cb2})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnReturn:
                // Action 0 carries no value, so the event's value is -1.
                EventBus.getDefault().post(new PlaybackEvent(0));
                break;
            case R.id.cb0:
                setCheckedType(0);
                break;
            case R.id.cb1:
                setCheckedType(1);
                break;
            case R.id.cb2:
                setCheckedType(2);
                break;
        }
    }

    /**
     * Makes the three boxes act as one choice. The click has already toggled the box, so clicking
     * the checked box unchecks it briefly; this method then checks it again and posts action 2
     * once more.
     */
    private void setCheckedType(int cbIndex){
        cb0.setChecked(cbIndex == 0);
        cb1.setChecked(cbIndex == 1);
        cb2.setChecked(cbIndex == 2);
        EventBus.getDefault().post(new PlaybackEvent(2, cbIndex));
    }


    public void showProgress(boolean isShown) {
        containerProgress.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the list with every stored record whose fileType equals the argument and hides the
     * spinner. For example, fileType 2 fills it with rows that show the picture icon and no
     * duration.
     */
    public void loadRecords(int fileType) {
        // Query the stored records of the given file type
        List<UsbRecordFile> data = recordDao
                .queryBuilder().where(UsbRecordFileDao.Properties.fileType.eq(fileType)).list();
        // Refilling the same list object keeps the adapter, which reads records directly, in step,
        // and notifyDataSetChanged then redraws every row.
        records.clear();
        records.addAll(data);
        adapter.notifyDataSetChanged();
        containerProgress.setVisibility(View.GONE);
    }

    /**
     * Package-private list shared with RecordAdapter; it is created in onCreate and only refilled
     * afterwards.
     */
    List<UsbRecordFile> records;
    private RecordAdapter adapter;
    private UsbRecordFileDao recordDao;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consume the back key so it does not close the dialog
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Checking the box here also posts action 2, so the owner learns the starting type.
            setCheckedType((int) bundle.get("extra"));
        } else {
            setCheckedType(0);
        }

        rcv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // loadRecords calls notifyDataSetChanged on this adapter, so it only works once this line
        // has run.
        adapter = new RecordAdapter();
        rcv.setAdapter(adapter);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Draws each entry of the outer records list, using a single view type.
     */
    private class RecordAdapter extends RecyclerView.Adapter {

        class FileViewHolder extends RecyclerView.ViewHolder {
            TextView fileNameText;
            TextView timeText;
            ImageView typeIcon;

            FileViewHolder(View itemView) {
                super(itemView);
                fileNameText = (TextView) itemView.findViewById(R.id.text_file);
                timeText = (TextView) itemView.findViewById(R.id.text_time);
                typeIcon = (ImageView) itemView.findViewById(R.id.image_type);
            }
        }

        // Creates the view holder for an item
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public FileViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_file_playback, parent, false);
            return new FileViewHolder(view);
        }


        // Binds the item at the given position
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FileViewHolder) holder, position);
        }


        // Number of items
        @Override
        public int getItemCount() {
            return records.size();
        }

        public void bindItem(final FileViewHolder holder, int i) {
            final UsbRecordFile record = records.get(i);
            final String fileName = record.getFileName();
            holder.fileNameText.setText(fileName);
            // Type 2 rows show the picture icon and hide the duration. Every other type shows the
            // video icon and its time in seconds, so a time of 15 reads "15s".
            if (record.getFileType() == 2) {
                holder.typeIcon.setImageResource(R.mipmap.picture_n);
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.typeIcon.setImageResource(R.mipmap.video);
                holder.timeText.setVisibility(View.VISIBLE);
                int time = record.getTime();
                holder.timeText.setText("" + time + "s");
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner stays visible until the owner calls loadRecords or
                    // showProgress(false).
                    containerProgress.setVisibility(View.VISIBLE);
                    // Action 1 carries the file type as the value and the record index as the
                    // position.
                    EventBus.getDefault().post(new PlaybackEvent(1, record.getFileType(), record.getIndex()));
                }
            });

        }
    }
}
