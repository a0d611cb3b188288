package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Part of a ContactInfo. No member of it is read anywhere, so it holds nothing; its keys are skipped on reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactName {
}
