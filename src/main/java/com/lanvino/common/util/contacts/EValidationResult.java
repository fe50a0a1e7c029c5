/*
 * Result codes a contact check returns: OK, UnknownError, or a specific missing or invalid field
 * or a duplicate nickname.
 */
package com.lanvino.common.util.contacts;

/**
 * The outcome of checking a contact before it is saved.
 */
public enum EValidationResult {
    OK,
    UnknownError,
    NoName,
    NoNickname,
    ExistingNickName,
    NoExtension,
    NoPhoneNumber,
    NoSoftphoneDomain,
    SoftphoneNotValid
}
