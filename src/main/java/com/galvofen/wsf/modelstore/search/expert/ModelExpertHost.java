package com.galvofen.wsf.modelstore.search.expert;

/**
 * What query experts run their queries through.
 */
public interface ModelExpertHost {
}
