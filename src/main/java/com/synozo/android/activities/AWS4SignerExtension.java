package com.synozo.android.activities;

import com.amazonaws.services.s3.internal.AWSS3V4Signer;

/**
 * The S3 signature version 4 signer under its own name, so that AwsUtil can register it as the
 * signer override: the S3-compatible storage at a custom endpoint is then always signed with
 * version 4 (the SDK would otherwise choose by the endpoint's host).
 */
public class AWS4SignerExtension extends AWSS3V4Signer {
}
