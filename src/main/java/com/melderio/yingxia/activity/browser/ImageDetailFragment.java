/*
 * Shows one image as a page of the browser pager. newInstance stores the URI in the fragment
 * arguments and onCreate reads it back, so the URI survives the framework recreating the fragment.
 * onCreateView builds the zoomable view, and onActivityCreated starts the load. A progress bar is
 * visible while loading and hidden on success or failure, and a single tap on the photo acts as a
 * back press.
 */
package com.melderio.yingxia.activity.browser;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melderio.yingxia.R;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.view.photoview.PhotoViewAttacher;

/**
 * 图片浏览后单张图片的page
 */
public class ImageDetailFragment extends Fragment {
    private String                    imageUri;
    private ProgressBar               progressBar;
    private PhotoViewAttacher         photoViewAttacher;
    private ImageView                 imageView;

    /**
     * Bundle key shared by newInstance and onCreate for the image URI.
     */
    private static final String       URI_KEY = "uri";

    /**
     * Factory method to create a new instance of this fragment using the
     * provided parameters.
     * 
     * @return A new instance of fragment ImageDetailFragment.
     */
    public static ImageDetailFragment newInstance(String uri) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(URI_KEY, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when the fragment is built directly instead of through
        // newInstance, imageUri stays null and null is what gets passed to the loader.
        imageUri = getArguments() != null ? getArguments().getString(URI_KEY)
                : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_detail, container,
                false);
        imageView = (ImageView) view.findViewById(R.id.imageview);
        // Kept in a field so onLoadingComplete can refresh it once the bitmap arrives.
        photoViewAttacher = new PhotoViewAttacher(imageView);
        // photoview图片单击事件监听器
        photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // A tap closes the browser the same way the back key would, by delegating to the
                // host activity.
                getActivity().onBackPressed();
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.loading_progressbar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView, because the listener uses imageView,
        // progressBar and photoViewAttacher, which are only assigned there.
        ImageLoaderUtils.displaySimpleWithListener(imageView, imageUri,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason failReason) {
                        // On failure a placeholder drawable replaces the image, and the spinner is
                        // hidden just as on success.
                        imageView.setImageResource(R.drawable.image_fail);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                        // Lets the attacher refresh its state for the newly loaded bitmap.
                        photoViewAttacher.update();
                    }
                });
    }

}
