/*
 * Turns shop GameEntry items into list rows showing artwork, publisher, title and description,
 * plus either a price or status label or a progress bar. Views are recycled through a ViewHolder
 * kept in the row's tag, and thumbnails are fetched per SKU by a ThumbnailLoader. The labels and
 * default artwork are read once in the constructor and reused for every row.
 */
package com.telmero.telmero;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.loader.ThumbnailLoader;
import app.model.GameEntry;

import java.util.List;

public class ShopListAdapter extends ArrayAdapter<GameEntry> {
    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView artwork;
        TextView publisher;
        TextView title;
        TextView authors;
        TextView priceLabel;
        ProgressBar progress;
    }
    
    private ThumbnailLoader loader;
    private LayoutInflater inflater;
    private CharSequence pendingLabel;
    private CharSequence failedLabel;
    private CharSequence installedLabel;
    private Drawable defaultArtwork;
    
    public ShopListAdapter(Context context, List<GameEntry> games) {
        super(context, R.layout.fragment_shop_cell, games);
        inflater = LayoutInflater.from(context);
        installedLabel = context.getText(R.string.installed_caps);
        failedLabel = context.getText(R.string.install_failed_caps);
        pendingLabel = context.getText(R.string.pending_payment);
        defaultArtwork = context.getResources().getDrawable(R.drawable.ic_tape);
        loader = new ThumbnailLoader(defaultArtwork);
    }
    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_shop_cell, null);
            holder = new ViewHolder();
            holder.artwork = convertView.findViewById(R.id.artworkView);
            holder.publisher = convertView.findViewById(R.id.publisherLabel);
            holder.title = convertView.findViewById(R.id.gameTitleLabel);
            holder.authors = convertView.findViewById(R.id.authorsLabel);
            holder.priceLabel = convertView.findViewById(R.id.priceOrInstalledLabel);
            holder.progress = convertView.findViewById(R.id.progressBar1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The position indexes the list given to the constructor.
        GameEntry item = getItem(position);


        holder.publisher.setText(item.getPublisher());
        holder.title.setText(item.getTitle());
        holder.authors.setText(item.getDescription());
        
        // Reset first, because a recycled row would otherwise keep the previous item's artwork.
        holder.artwork.setImageDrawable(defaultArtwork);
        
        // While installing, a progress bar takes the label's place; otherwise the label shows.
        if (item.isInstalling()) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.priceLabel.setVisibility(View.GONE);
        } else {
            holder.progress.setVisibility(View.GONE);
            holder.priceLabel.setVisibility(View.VISIBLE);
        }
        
        // Picks the label text from the install state, e.g. NOT_INSTALLED shows the price and
        // INSTALLED the installed label; INSTALLING sets no text.
        switch (item.getInstallState()) {
            case NOT_INSTALLED:
                holder.priceLabel.setText(item.getPrice());
                break;
                
            case INSTALLING:
                break;
            
            case INSTALLED:
                holder.priceLabel.setText(installedLabel);
                break;
            
            case PENDING_PAYMENT:
                holder.priceLabel.setText(pendingLabel);
                break;
            
            case FAILED:
                holder.priceLabel.setText(failedLabel);
                break;    
        }
        
        // The thumbnail address is the store base, then /../artwork/, the SKU and
        // artwork_small.png, so each SKU has its own image.
        String url = String.format("%s/../artwork/%s/artwork_small.png", "http://store.example/v1", item.getSku());
        // Hands the row's image view to the loader, which sets the thumbnail on it.
        loader.display(url, holder.artwork);
        return convertView;        
    }
}
