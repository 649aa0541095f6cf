/*
 * Lists the installed icon packs after a leading default entry and, after a confirmation dialog,
 * applies the chosen one launcher-wide or, when started with a "target_package" extra, to that one
 * app's icon only. onResume fills two parallel lists: packList holds the rows and
 * wallpaperResources holds drawable ids. Their indexes must stay aligned, because the adapter's
 * click handler reads both at the same position. A row click picks one of four alert methods by
 * row type and by whether mTargetPackage is set. Confirming a pack hands it to
 * ThemeLauncherManager and, if the pack has a "wallpaper" drawable, decodes it scaled to the
 * screen and sets it as the wallpaper before the activity finishes.
 */
package com.veldaren.rocketl.themes.packs;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.base.RxActivity;
import com.veldaren.rocketl.store.StoreActivity;
import com.veldaren.rocketl.themes.ThemeLauncherManager;
import com.veldaren.rocketl.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class IconPackChooserActivity extends RxActivity {
    ImageView mBackdropIv;
    IconPackManager mIconPackManager;
    IconPackAdapter mPackAdapter;
    /**
     * Rows for the adapter, holding mixed types: index 0 is a DefaultIcons marker and every later
     * entry is an IconPackManager.IconPack.
     */
    List<Object> packList = new ArrayList<>();
    /**
     * Parallel to packList, so entry i belongs to row i. Index 0 is null for the default row and
     * is never read, since only IconPack rows look up a wallpaper id.
     */
    List<Integer> wallpaperResources = new ArrayList<>();
    RecyclerView mRecyclerView;
    Toolbar mToolbar;
    /**
     * Null means general mode, where picks apply to the whole launcher. A package name means
     * per-app mode; it is read once from the launch intent in onCreate.
     */
    String mTargetPackage = null;
    /**
     * Both are filled in onResume only in per-app mode and stay null if the package lookup fails.
     * The label feeds the dialog and toast text, and the icon is shown on the default row.
     */
    String mPackageLabel = null;
    Drawable mPackageIcon = null;

    /**
     * Builds the intent that opens this screen in per-app mode; the "target_package" key must
     * match the extra read in onCreate.
     */
    public static Intent changePackageIcon(Context context, String packageName) {
        Intent intent = new Intent(context, IconPackChooserActivity.class);
        intent.putExtra("target_package", packageName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.themes.packs.IconPackChooserActivity");
        super.onCreate(savedInstanceState);
        Utils.trackEvent("theme_chooser_activity_open", this);
        setContentView(R.layout.activity_icon_pack_chooser);
        // Stays null when the activity was started without the extra, which selects general mode
        // for every later step.
        mTargetPackage = getIntent().getStringExtra("target_package");
        mIconPackManager = new IconPackManager(this);
        mToolbar = (Toolbar) findViewById(com.veldaren.rocketl.R.id.icon_pack_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(com.veldaren.rocketl.R.id.icon_pack_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mPackAdapter = new IconPackAdapter();
        mRecyclerView.setAdapter(mPackAdapter);

        mBackdropIv = (ImageView) findViewById(com.veldaren.rocketl.R.id.icon_pack_backdrop);
        // Glide loads the raw resource into the header image asynchronously; tapping the header
        // opens StoreActivity.
        Glide.with(this)
                .load(R.raw.nyan_cat)
                .into(mBackdropIv);
        mBackdropIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchStore = new Intent(IconPackChooserActivity.this, StoreActivity.class);
                startActivity(launchStore);
            }
        });

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.themes.packs.IconPackChooserActivity");
        super.onResume();
        // The lists are rebuilt on every resume, not in onCreate, so coming back from the store
        // screen queries the packs again.
        HashMap<String, IconPackManager.IconPack> iconPacks = mIconPackManager.getAvailableIconPacks(true);

        // In per-app mode, drops every pack that has no icon for the target app, then looks up
        // that app's label and icon for the title and the default row.
        if (mTargetPackage != null) {
            // Looping over a copy of the key set lets entries be removed from the map without
            // disturbing the iteration.
            List<String> keys = new ArrayList<>(iconPacks.keySet());
            for (int i = keys.size() - 1; i >= 0; i--) {
                String key = keys.get(i);
                IconPackManager.IconPack iconPack = iconPacks.get(key);
                if (!iconPack.containsIconForPackage(mTargetPackage)) {
                    iconPacks.remove(key);
                }
            }

            String label = null;
            PackageManager pm = getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(mTargetPackage, 0);
                label = (String) pm.getApplicationLabel(ai);
                mPackageIcon = pm.getApplicationIcon(mTargetPackage);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // If the package is not found, label stays null and is still formatted into the title
            // and later messages.
            mPackageLabel = label;
            mToolbar.setTitle(String.format(Locale.getDefault(),
                    getString(R.string.icon_pack_package_title), label));

        }
        // Both lists are cleared and refilled in step so that row i and wallpaper id i keep
        // matching; the map's value order decides the order of the pack rows.
        packList.clear();
        packList.add(new DefaultIcons());
        packList.addAll(iconPacks.values());

        wallpaperResources.clear();
        wallpaperResources.add(null);

        // Starts at 1 because row 0 is the DefaultIcons entry, whose slot was already filled with
        // null.
        for (int i = 1; i < packList.size(); i++) {
            IconPackManager.IconPack iconPack = (IconPackManager.IconPack) packList.get(i);

            Resources resources = null;
            try {
                resources = getPackageManager().getResourcesForApplication(iconPack.packageName);
            } catch (PackageManager.NameNotFoundException e) {

                e.printStackTrace();
            }

            // getIdentifier returns 0 when the pack has no drawable named "wallpaper", and a pack
            // whose resources cannot be loaded gets 0 too. The alerts treat 0 as "leave the
            // wallpaper alone".
            int resource = resources == null ? 0 : resources.getIdentifier("wallpaper", "drawable",
                    iconPack.packageName);
            wallpaperResources.add(resource);
        }

        // Refreshes the list only once both lists are complete, because binding and clicks index
        // into them.
        mPackAdapter.notifyDataSetChanged();

    }

    /**
     * Per-app reset: passes a null pack with the target package to ThemeLauncherManager, then
     * closes the screen and confirms with a toast naming the app.
     */
    public void showPackageDefaultAlert() {
        new AlertDialog.Builder(IconPackChooserActivity.this, android.R.style.Theme_Material_Light_Dialog)
                .setTitle(R.string.icon_pack_confirmation_title)
                .setMessage(String.format(Locale.getDefault(), getString(R.string.icon_pack_package_default_confirmation_message),
                        mPackageLabel))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Utils.trackEvent("default_individual_icon_applied", IconPackChooserActivity.this);
                        ThemeLauncherManager themeLauncherManager = ThemeLauncherManager.getInstance();
                        themeLauncherManager.applyIconPack(null, mTargetPackage);
                        finish();
                        Toast.makeText(getApplicationContext(),
                                String.format(Locale.getDefault(),
                                        getString(R.string.icon_pack_package_default_confirmation_toast),
                                        mPackageLabel), Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Launcher-wide reset: applies a null pack with no package, then finishes and shows a toast.
     * No wallpaper is touched.
     */
    public void showGeneralDefaultAlert() {
        new AlertDialog.Builder(IconPackChooserActivity.this, android.R.style.Theme_Material_Light_Dialog)
                .setTitle(R.string.icon_pack_confirmation_title)
                .setMessage(getString(R.string.icon_pack_general_default_confirmation_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Utils.trackEvent("default_icon_pack_applied", IconPackChooserActivity.this);
                        ThemeLauncherManager themeLauncherManager = ThemeLauncherManager.getInstance();
                        themeLauncherManager.applyIconPack(null);
                        finish();
                        Toast.makeText(getApplicationContext(), getString(R.string.icon_pack_general_default_confirmation_toast),
                                Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();

    }

    /**
     * Applies the pack to mTargetPackage only, then sets the pack's wallpaper when
     * wallpaperResource is nonzero. In the per-app case the wallpaper still changes globally.
     */
    public void showPackageIconPackAlert(final IconPackManager.IconPack iconPack,
                                         final int wallpaperResource) {
        new AlertDialog.Builder(IconPackChooserActivity.this, android.R.style.Theme_Material_Light_Dialog)
                .setTitle(R.string.icon_pack_confirmation_title)
                .setMessage(String.format(Locale.getDefault(), getString(R.string.icon_pack_package_confirmation_message),
                        iconPack.name, mPackageLabel))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Utils.trackEvent("individual_icon_applied", IconPackChooserActivity.this);
                        ThemeLauncherManager themeLauncherManager =
                                ThemeLauncherManager.getInstance();
                        themeLauncherManager.applyIconPack(iconPack, mTargetPackage);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance
                                (getApplicationContext());
                        try {
                            // An id of 0 (no "wallpaper" drawable, or the pack's resources were
                            // unavailable) skips the wallpaper step, but the icon pack is still
                            // applied.
                            if (wallpaperResource != 0) {
                                DisplayMetrics metrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay()
                                        .getMetrics(metrics);
                                int height = metrics.heightPixels;
                                int width = metrics.widthPixels;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // The first decode only fills outWidth and outHeight, without
                                // allocating pixels, so calculateInSampleSize can pick a scale
                                // before the real decode.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeResource(getPackageManager().getResourcesForApplication(iconPack.packageName), wallpaperResource, options);
                                options.inSampleSize = calculateInSampleSize(options, width,
                                        height);
                                options.inJustDecodeBounds = false;
                                // The second decode uses the chosen inSampleSize, so a large image
                                // is loaded at a fraction of its full size.
                                Bitmap wallpaper = BitmapFactory.decodeResource(getPackageManager()
                                        .getResourcesForApplication(iconPack.packageName), wallpaperResource, options);
                                wallpaperManager.setBitmap(wallpaper);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }  catch (IOException e) {
                            e.printStackTrace();
                        }  catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs in finally, so the screen closes and the success toast appears
                            // even when the wallpaper decode or setBitmap throws; any failure is
                            // only printed.
                            finish();
                            Toast.makeText(getApplicationContext(),
                                    String.format(Locale.getDefault(),
                                            getString(R.string.icon_pack_package_confirmation_toast),
                                            iconPack.name, mPackageLabel), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Launcher-wide counterpart of showPackageIconPackAlert: it applies the pack with no package
     * and then follows the same two-pass wallpaper decode and finish-in-finally flow.
     */
    private void showGeneralIconPackAlert(final IconPackManager.IconPack iconPack,
                                                  final int wallpaperResource) {
            new AlertDialog.Builder(IconPackChooserActivity.this, android.R.style.Theme_Material_Light_Dialog)
                    .setTitle(R.string.icon_pack_confirmation_title)
                    .setMessage(String.format(Locale.getDefault(), getString(R.string.icon_pack_general_confirmation_message),
                            iconPack.name))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            Utils.trackEvent("icon_pack_applied", IconPackChooserActivity.this);
                            ThemeLauncherManager themeLauncherManager =
                                    ThemeLauncherManager.getInstance();
                            themeLauncherManager.applyIconPack(iconPack);
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance
                                    (getApplicationContext());
                            try {
                                if (wallpaperResource != 0) {
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay()
                                            .getMetrics(metrics);
                                    int height = metrics.heightPixels;
                                    int width = metrics.widthPixels;
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeResource(getPackageManager().getResourcesForApplication(iconPack.packageName), wallpaperResource, options);
                                    options.inSampleSize = calculateInSampleSize(options, width,
                                            height);
                                    options.inJustDecodeBounds = false;
                                    Bitmap wallpaper = BitmapFactory.decodeResource(getPackageManager()
                                            .getResourcesForApplication(iconPack.packageName), wallpaperResource, options);
                                    wallpaperManager.setBitmap(wallpaper);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                finish();
                                Toast.makeText(getApplicationContext(), String.format(Locale
                                                .getDefault(),
                                        getString(R.string.icon_pack_general_confirmation_toast),
                                        iconPack.name), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).show();

    }

    /**
     * Returns the integer subsampling factor for BitmapFactory from the bounds in options and the
     * requested size. It is 1 when the image fits within both requested dimensions.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to _requested_ height and width
            final int heightRatio = Math.round((float) height / reqHeight);
            // Each ratio is rounded to the nearest whole number, so 1.4 becomes 1 and 1.5 becomes
            // 2.
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smaller ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // Example: a 4000x3000 image against a 1080x1920 screen gives a widthRatio of
        // round(3.70)=4 and a heightRatio of round(1.56)=2. The smaller value, 2, wins, so the
        // decoded bitmap is 2000x1500.
        return inSampleSize;
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.themes.packs.IconPackChooserActivity");
        super.onStart();
    }

    /**
     * Binds packList to rows of icon plus name. Only click handling reaches back into the
     * activity's mode and wallpaper list.
     */
    class IconPackAdapter extends RecyclerView.Adapter<IconPackAdapter.PackViewHolder> {

        LayoutInflater inflater = LayoutInflater.from(IconPackChooserActivity.this);
        /**
         * Fallback icon passed to packs that lack an icon for the requested package, and the icon
         * of the default row in general mode.
         */
        Drawable defaultIconPackDrawable = ContextCompat.getDrawable(IconPackChooserActivity.this,
                R.drawable.ic_settings_theme_app_default);
        class PackViewHolder extends RecyclerView.ViewHolder {

            ImageView mImageView;
            TextView mTextView;

            public PackViewHolder(View itemView) {
                super(itemView);
                mImageView = (ImageView) itemView.findViewById(com.veldaren.rocketl.R.id.icon_pack_icon_iv);
                mTextView = (TextView) itemView.findViewById(com.veldaren.rocketl.R.id.icon_pack_name_tv);
            }

        }

        public IconPackAdapter() {
        }

        @Override
        public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final PackViewHolder holder = new PackViewHolder(inflater.inflate(R.layout.item_icon_pack,
                    parent, false));
            // The listener is attached once per holder. It reads the holder's current adapter
            // position on each click, so a recycled view acts on the row it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = holder.getAdapterPosition();
                    // The click dispatch has four outcomes: pack or default row, each in general
                    // or per-app mode.
                    Object row = packList.get(pos);
                    if (row instanceof IconPackManager.IconPack) {
                        IconPackManager.IconPack iconPack = (IconPackManager.IconPack) row;
                        if (mTargetPackage == null) {
                            // wallpaperResources.get(pos) is unboxed to int here; it is non-null
                            // for every pack row because onResume adds an id for each one.
                            showGeneralIconPackAlert(iconPack, wallpaperResources.get(pos));
                        } else {
                            showPackageIconPackAlert(iconPack, wallpaperResources.get(pos));
                        }
                    } else if (row instanceof DefaultIcons) {
                        if (mTargetPackage == null) {
                            showGeneralDefaultAlert();
                        } else {
                            showPackageDefaultAlert();
                        }
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(PackViewHolder holder, int position) {
            Object row = packList.get(position);
            // Use the icon pack's icon if it is available, otherwise use a default icon.
            if (row instanceof IconPackManager.IconPack) {
                IconPackManager.IconPack iconPack = (IconPackManager.IconPack) row;
                // In per-app mode, shows the pack's icon for the target app as a preview. In
                // general mode, it shows the icon the pack provides for its own package.
                Drawable icon = iconPack.getDrawableIconForPackage(mTargetPackage != null ?
                        mTargetPackage : iconPack.packageName, defaultIconPackDrawable);
                holder.mImageView.setImageDrawable(icon);
                holder.mTextView.setText(iconPack.name);
            } else {
                // The default row shows the generic theme icon in general mode and the target
                // app's current icon in per-app mode, which can be null if the lookup failed.
                if (mTargetPackage == null) {
                    holder.mImageView.setImageDrawable(defaultIconPackDrawable);
                } else {
                    holder.mImageView.setImageDrawable(mPackageIcon);
                }
                holder.mTextView.setText(R.string.default_text);
            }
        }

        @Override
        public int getItemCount() {
            // The count follows packList, which always holds at least the default row once
            // onResume has run.
            return packList.size();
        }
    }



}
