/*
 * A fragment that shows one photo full size with an optional strip of user name and picture, and
 * reports taps to its OnItemClickListener. The photo model travels in the arguments as JSON and is
 * read back in onCreateView. A tap reports position, the index that a pager adapter sets through
 * setPosition.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zentetix.miacore.R;

public class MIAPhotoGalleryItem extends Fragment implements MIAGalleryItemListener{

    private OnItemClickListener onItemClickListener;
    private MIACacheImageView imageView;
    private UserPhotoModel model = new UserPhotoModel();
    private int position = 0;
    /**
     * Input index set by the gallery; not used when a tap is reported.
     */
    private int myPosition = 0;
    /**
     * Read only in onCreateView, so changing it after the view exists has no effect on that view.
     */
    private boolean fullScreen = true;

    /**
     * The framework re-creates fragments through this constructor, so the photo then comes only
     * from the arguments.
     */
    public MIAPhotoGalleryItem(){
    }

    public MIAPhotoGalleryItem(UserPhotoModel model){
        this.model = model;
        // The model is kept in the arguments too, so a fragment re-created after a rotation or a
        // process restore shows the same photo.
        Bundle args = new Bundle();
        args.putString("model", new Gson().toJson(model));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_gallery_item, container, false);
        // Replaces the field with the argument copy, so both constructors end up showing the photo
        // stored in the arguments.
        if (getArguments() != null) model = new Gson().fromJson(getArguments().getString("model"), UserPhotoModel.class);

        try {
            // if user name is available
            CircularImageView userImage = (CircularImageView) view.findViewById(R.id.userImage);
            RelativeLayout userInfoContainer = (RelativeLayout) view.findViewById(R.id.userInfoContainer);
            String username = model.getUserName();
            String userpicture = model.getUserPicture();
            // A name alone makes the info block visible.
            if(username!=null && username.length()>0){

                TextView userNameTV = (TextView) view.findViewById(R.id.username);
                userNameTV.setText(username);
                userInfoContainer.setVisibility(View.VISIBLE);
            }else {
                userInfoContainer.setVisibility(View.GONE);
            }

            // This check runs after the name check. An empty picture hides only the picture, and
            // the info block stays as the name check left it.
            if(userpicture!=null && userpicture.length()>0){

                // A picture not starting with "http" is treated as a path under the base URL:
                // "/u/1.jpg" becomes the base URL followed by "/u/1.jpg", while a value starting
                // with "http" is used as is.
                userImage.loadImage((userpicture !=null && userpicture.length()>0 && !userpicture.startsWith("http"))?(UrlsFactory.getZentetixBaseUrl()+userpicture):userpicture);
                userInfoContainer.setVisibility(View.VISIBLE);
            }else {
                userImage.setVisibility(View.GONE);
                if(username==null || username.length()==0)
                userInfoContainer.setVisibility(View.GONE);
            }
            imageView = (MIACacheImageView) view.findViewById(R.id.image);
            String image = model.getImage();
            imageView.loadImage(getActivity(), image);

            // Without full-screen mode the view gets no click listener, so taps are not reported.
            if(fullScreen)
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onClick(position);

                }
            });

        } catch (Exception e) {
            // Any failure while filling the view is printed, and the view is still returned as far
            // as it got.
            e.printStackTrace();
        }
        return view;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getMyPosition() {
        return myPosition;
    }

    public void setMyPosition(int myPosition) {
        this.myPosition = myPosition;
    }

    public static MIAPhotoGalleryItem newInstance(UserPhotoModel model){
        return new MIAPhotoGalleryItem(model);
    }

    @Override
    public void onVisibilityChanged(boolean visibility){

    }

    public interface OnItemClickListener{
         void onClick(int position);
    }
}
