/*
 * Wraps one tour asset with its download bookkeeping: priority, state, percent progress and bytes
 * received, all set from outside by the sort processes and the download task. Its expected size
 * comes from the first source only. Its natural order puts priorities with a higher ordinal first.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.support.annotation.NonNull;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;

public class DownloadAsset implements Comparable<DownloadAsset> {

	private AssetPriority priority;
	private DLState dlState;
	private Asset asset;
	private int progress;
	private String downloadTaskId;
	private AssetRef assetRef;
	private long totalFileSize;
	private long downloadedBytes;

	public DownloadAsset(Asset asset, AssetRef assetRef, String downloadTaskId) {
		this.priority = AssetPriority.DEFAULT;
		this.asset = asset;
		this.downloadTaskId = downloadTaskId;
		this.assetRef = assetRef;
		this.progress = 0;
		this.dlState = DLState.INITIAL;
		this.downloadedBytes = 0;
        this.totalFileSize = 0;
		// When the asset has no sources, the expected size stays 0; when it has several, only the
		// first is counted.
		if (this.asset != null && this.asset.getSourceList() != null && this.asset.getSourceList().size()>0) {
                this.totalFileSize = this.asset.getSourceList().get(0).getFilesize();
		}
	}

	public AssetPriority getPriority() {
		return priority;
	}

	public void setPriority(AssetPriority priority) {
		this.priority = priority;
	}

	public DLState getDlState() {
		return dlState;
	}

	public void setDlState(DLState dlState) {
		this.dlState = dlState;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}

	public Asset getAsset() {
		return asset;
	}

	public String getDownloadTaskId() {
		return downloadTaskId;
	}

	public AssetRef getAssetRef() {
		return assetRef;
	}

	public void setAssetRef(AssetRef assetRef) {
		this.assetRef = assetRef;
	}

    public long getTotalFileSize() {
        return totalFileSize;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    @Override
    public int compareTo(@NonNull DownloadAsset asset) {
        // Reversed comparison: an asset whose priority has ordinal 2 compared with one at ordinal
        // 0 gives 0 - 2 = -2, so the higher ordinal sorts first.
        return asset.getPriority().ordinal() - getPriority().ordinal();
    }
}
