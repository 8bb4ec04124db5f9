package com.cytaria.app.database.fakeclasses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.cytaria.app.database.Alaune;

import java.util.ArrayList;

/**
 * Type de liste concret d'Alaune, que Jackson peut décoder directement depuis un tableau JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListAlaune extends ArrayList<Alaune> {
}
