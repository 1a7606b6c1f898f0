/*
 * Holds a RecyclerView row and looks up its image view once, so binding code reaches it through
 * mImage without searching again.
 */
package ru.fenrivel.remind_task;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class MyHolder extends RecyclerView.ViewHolder {
    public ImageView mImage;

    public MyHolder(View view) {
        super(view);
        mImage = view.findViewById(R.id.imageView);
    }
}
