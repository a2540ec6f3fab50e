/*
 * Download process that gives every asset the same REQUIRED priority, so no asset is left for
 * later as OPTIONAL. Each sort method does identical work: it marks the assets, sums their
 * declared file sizes into an InfoDownload along with the asset count, and then hands the list to
 * the inherited updatePriorityQueue.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.List;
import java.util.Stack;

/**
 * All assets, even OPTIONAL, are sorted before the dl task begins
 */
public class CompleteDownloadProcess extends DownloadProcess {
	
	
	/**
	 * Init with a existing priority queue
	 */
	public CompleteDownloadProcess(Stack<DownloadAsset> priorityQueue) {
		super(priorityQueue);
	}

	/**
	 * Sort all the assets of the tour
	 */
	@Override
	public InfoDownload sortTourAssets(List<DownloadAsset> assets, Tour tour) {
		// Example: assets of 100, 200 and 0 bytes give totalSize 300 and a count of 3; an empty
		// list gives 0 and 0 and still goes through updatePriorityQueue.
		int size = assets.size();
		long totalSize = 0;
		if (size > 0) {
			for(DownloadAsset downloadAsset : assets) {
				downloadAsset.setPriority(AssetPriority.REQUIRED);
				totalSize += downloadAsset.getTotalFileSize();
			}
		}
		InfoDownload infoDL = new InfoDownload(totalSize,assets.size());
		// Priorities are set before this call, so updatePriorityQueue receives the assets already
		// marked REQUIRED.
		updatePriorityQueue(assets);
		return infoDL;
	}

	/**
	 * Sort all the assets of the stop
	 */
	@Override
	public InfoDownload sortStopAssets(List<DownloadAsset> assets) {
		int size = assets.size();
		long totalSize = 0;
		if (size > 0) {
			for(DownloadAsset downloadAsset : assets) {
				downloadAsset.setPriority(AssetPriority.REQUIRED);
				totalSize += downloadAsset.getTotalFileSize();
			}
		}
		InfoDownload infoDL = new InfoDownload(totalSize,assets.size());
		updatePriorityQueue(assets);
		return infoDL;
	}

	/**
	 * Sort all the assets of the application
	 */
	@Override
	public InfoDownload sortApplicationAssets(List<DownloadAsset> assets) {
		int size = assets.size();
		long totalSize = 0;
		if (size > 0) {
			for(DownloadAsset downloadAsset : assets) {
				downloadAsset.setPriority(AssetPriority.REQUIRED);
				totalSize += downloadAsset.getTotalFileSize();
			}
		}
		InfoDownload infoDL = new InfoDownload(totalSize,assets.size());
		updatePriorityQueue(assets);
		return infoDL;
	}

	/**
	 * Sort one asset
	 */
	@Override
	public InfoDownload sortAnAsset(List<DownloadAsset> assets) {
		// Although it is meant for one asset, it takes a list and sums every entry the same way.
		int size = assets.size();
		long totalSize = 0;
		if (size > 0) {
			for(DownloadAsset downloadAsset : assets) {
				downloadAsset.setPriority(AssetPriority.REQUIRED);
				totalSize += downloadAsset.getTotalFileSize();
			}
		}
		InfoDownload infoDL = new InfoDownload(totalSize,assets.size());
		updatePriorityQueue(assets);
		return infoDL;
	}

}
