/*
 * Shows one tab's files in a vertical list and passes a tapped file up to its owner. The list and
 * the image flag come from the arguments bundle under "file_data" and "is_image", so arguments
 * must be set before the fragment is shown. The fragment is its adapter's click listener and
 * forwards each selection to its OnFileSelectedListener.
 */
package com.brinetix.tvmirrorclient.httpfiles.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brinetix.tvmirrorclient.R;
import com.brinetix.tvmirrorclient.httpfiles.adapter.FolderDataRecycleAdapter;
import com.brinetix.tvmirrorclient.httpfiles.model.FileInfo;

import java.util.ArrayList;

public class FolderDataFragment extends Fragment implements FolderDataRecycleAdapter.OnItemClickListener  {

    public interface OnFileSelectedListener {
        void onFileSelected(
                String fileName,
                String filePath,
                long fileSize
                );
    }

    public OnFileSelectedListener listener;
    public RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tvc_fragment_doc, container, false);
        // Kept in a field because loadFiles fills it later, once the view exists.
        recyclerView = view.findViewById(R.id.rv_doc);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated comes after onCreateView, so recyclerView is already set when
        // loadFiles runs.
        loadFiles();
    }

    private void loadFiles() {
        Bundle bundle = getArguments();
        // getArguments returns null if no arguments were set, and this line would then throw.
        ArrayList<FileInfo> items = bundle.getParcelableArrayList("file_data");
        boolean isImage = bundle.getBoolean("is_image");

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        FolderDataRecycleAdapter adapter = new FolderDataRecycleAdapter(
                getActivity(),
                items,
                isImage);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onFileSelected(
            String fileName,
            String filePath,
            long fileSize
            ) {
        // With no listener registered, the selection is dropped without any notice.
        if (listener != null) {
            listener.onFileSelected(fileName, filePath, fileSize);
        }
    }

    public void setOnFileSelectedListener(OnFileSelectedListener l) {
        listener = l;
    }
}
