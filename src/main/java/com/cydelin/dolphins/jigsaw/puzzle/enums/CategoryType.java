/*
 * The kinds a Category can have; UIApplication creates FREE_PACK ones.
 */
package com.cydelin.dolphins.jigsaw.puzzle.enums;

public enum CategoryType {
    FREE_PACK, CUSTOM_PHOTO, SOCIAL_PACK, SHOP_PACK
}
