package com.synerio.library.data.model;

/**
 * A promotion of the client's list (DataService.loadPromos); no screen reads its fields yet.
 */
public class Promocion {
}
