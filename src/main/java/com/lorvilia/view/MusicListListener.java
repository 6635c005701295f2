/*
 * Result callback that stores each delivered list of music models as the given music play view's
 * playlist, replacing the previous one.
 */
package com.lorvilia.view;

import com.lorvilia.listener.IMediaData;
import com.lorvilia.model.MusicModel;

import java.util.List;

class MusicListListener implements IMediaData<List<MusicModel>> {
    final MusicPlayView musicView;

    MusicListListener(MusicPlayView musicview) {
        musicView = musicview;
    }

    @Override
    public void onResult(List<MusicModel> datas) {
        musicView.playlist = datas;
    }
}
