package com.aldenor.orpheodroidmodel.tourml.extended;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Part of ApplicationMetadata, the Menu or the Home: a list of Block
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class BlockList {

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "Block")
    private List<Block> blocks;

    /**
     * empty constructor
     */
    public BlockList() {

    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
