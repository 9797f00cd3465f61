/*
 * Holds a metadata lookup reply parsed by Simple XML. Because strict is false, unknown elements
 * and attributes are skipped instead of failing the parse.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.MetadataValue;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The metadata sets assigned to a file object, each with its attributes and their values.
 */
@Root(name = "metadatasets", strict = false)
public class GetMetadataValuesResponse {

    /**
     * The metadataset elements sit straight under the root. When none come, the field stays null,
     * so getMetadataValues can return null.
     */
    @ElementList(entry = "metadataset", inline = true, required = false)
    private List<MetadataValue> metadataValues;

    public GetMetadataValuesResponse() {
    }

    public List<MetadataValue> getMetadataValues() {
        return metadataValues;
    }
}
