/*
 * Maps documents of def_store_area, with only the area name mapped.
 */
package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Area that groups stores
 */
@Data
@Document(collection = "def_store_area")
public class StoreArea {
    String area_name;
}
