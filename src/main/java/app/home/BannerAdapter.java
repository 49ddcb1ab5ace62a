package app.home;

import res.AppResources;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import app.data.MenuItem;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Shows one image per MenuItem. The list is kept by reference, so the caller must notify this
 * adapter after changing it.
 */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    public Context context;
    public List<MenuItem> banners;

    public BannerAdapter(Context context, List<MenuItem> bannerList) {
        this.context = context;
        this.banners = bannerList;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.LayoutRes.item_banner, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        MenuItem item = banners.get(position);

        // The listener is set again on every bind because a recycled holder may now show a
        // different banner.
        holder.itemView.setOnClickListener(v -> {
            // An empty menu ID makes the banner inert. Otherwise the ID is parsed as a URI and
            // handed to whatever app can view it; with no such app the tap does nothing.
            if (!item.getMenuID().isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(item.getMenuID()));
                try {
                    v.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });

        Glide.with(context)
                .load(item.getImagelink())
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }

    public class BannerViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(AppResources.IdRes.banner_image);
        }
    }
}
