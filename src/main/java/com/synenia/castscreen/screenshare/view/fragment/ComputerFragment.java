/*
 * Shows the fragment_computer layout as one page of the home pager; the fragment holds no state
 * and does nothing besides inflating it.
 */
package com.synenia.castscreen.screenshare.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.synenia.castscreen.R;

/**
 * Home page 1: how to cast from a Windows or Mac computer.
 */
public class ComputerFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_computer, container, false);
    }
}
