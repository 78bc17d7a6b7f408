package com.obrilor.ebusphone.model;

import java.util.List;

/**
 * Parsed seat map of a run: one entry per seat in seat order (1 = free), plus the number of
 * senectud (INAPAM) seats. In memory only.
 */
public class AsientosDisponibles {

    public AsientosDisponibles() {
    }

    public long asientosSenectud;

    /**
     * No default is assigned, so this stays null until filled.
     */
    public List<Integer> asientos;
}
