/*
 * Base for download strategies: each holds the stack shared with DownloadManager and, once it has
 * set priorities on a list of DownloadAssets, calls updatePriorityQueue to order the list and push
 * it on that stack. Subclasses decide which assets are required; this class gives still unset
 * assets a priority by media format.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.util.Log;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public abstract class DownloadProcess implements IDownloadProcess {

	/***********************************************************************
	 * 											                 			
	 * 								VARIABLES						   		
	 * 								
	 ***********************************************************************/

    protected static final int DEPTH_SEARCH_REQUIRED_ASSET_STOP = 0;
    /**
     * ProgressiveDownloadProcess uses this as the maximum recursion depth from the tour root:
     * depth 0 collects the root's children, depth 1 their children, so the value 1 reaches two
     * levels below the root.
     */
    protected static final int DEPTH_SEARCH_REQUIRED_ASSET_TOUR = 1;


	/** La pile des assets à télécharger, dans l'ordre de téléchargement */
	protected Stack<DownloadAsset> mStack;

	/***********************************************************************
	 *
	 * 								CONSTRUCTOR								
	 *
	 ***********************************************************************/

	public DownloadProcess(Stack<DownloadAsset> stack) {
		this.mStack = stack;
	}

    /**
     * Permet de récupèrer un DownloadAsset depuis la stack
     * @param asset : l'asset qu'il faut récupérer sous forme de downloadAsset
     * @return DonwloadAsset, null dans le cas où il n'existe pas
     */
    protected DownloadAsset getDownloadAssetFromStack(Asset asset){
        // Matches on asset id only and returns the first hit counting from the bottom of the
        // stack; each stacked asset's id must be non-null.
        if(mStack.size() > 0){
            for(DownloadAsset downloadAsset : mStack){
                if(downloadAsset.getAsset().getId().equals(asset.getId()))
                    return downloadAsset;
            }
        }
        return null;
    }

    /**
     * Only DEFAULT entries get a format priority; each source overwrites it, so the last source
     * decides, and a format naming none of image, application or video becomes AUDIO.
     */
    protected void updatePriorityQueue(List<DownloadAsset> downloadAssets) {
        Log.d("DEBUG", "updatePriorityQueueDependingFormat");
        // Parcours des DownloadAssets
        for (DownloadAsset downloadAsset : downloadAssets) {
            // Le DownloadAsset n'a pas été modifié au préalable
            if (downloadAsset.getPriority() == AssetPriority.DEFAULT && downloadAsset.getAsset() != null &&
                    downloadAsset.getAsset().getSourceList() != null)
                for (Source source : downloadAsset.getAsset().getSourceList()) {
                    if (source.getFormat().contains("image"))
                        downloadAsset.setPriority(AssetPriority.IMAGE);
                    else if (source.getFormat().contains("application"))
                        downloadAsset.setPriority(AssetPriority.APPLICATION);
                    else if (source.getFormat().contains("video"))
                        downloadAsset.setPriority(AssetPriority.VIDEO);
                    else
                        downloadAsset.setPriority(AssetPriority.AUDIO);
                }
        }
        // On tri les DownloadAssets par priorités
        Collections.sort(downloadAssets, new Comparator<DownloadAsset>() {
            @Override
            public int compare(DownloadAsset lhs, DownloadAsset rhs) {
                // Ascending ordinal, and Collections.sort is stable, so input order is kept within
                // one priority; pushed in that order, the highest ordinal ends up on top for peek.
                return Integer.compare(lhs.getPriority().ordinal(), rhs.getPriority().ordinal());
            }
        });
        // Appends on top of anything already queued; the stack is not cleared here.
        mStack.addAll(downloadAssets);
    }

}
