/*
 * Jackson model of a PayU payment receipt holding the order id, payment type and transaction id;
 * keys with no matching field are skipped.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReciboPayU {
    @JsonProperty("orderId")
    public String orderId;

    @JsonProperty("tipoFormaDePago")
    public String tipoFormaDePago;

    @JsonProperty("transactionId")
    public String transactionId;
}
