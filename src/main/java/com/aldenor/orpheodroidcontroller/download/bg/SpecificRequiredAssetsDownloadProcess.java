/*
 * Inherits all sorting from CompleteDownloadProcess unchanged; its constructor only passes on the
 * shared stack.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import java.util.Stack;

public class SpecificRequiredAssetsDownloadProcess extends CompleteDownloadProcess {

    public SpecificRequiredAssetsDownloadProcess(Stack<DownloadAsset> stack) {
        super(stack);
    }
}
