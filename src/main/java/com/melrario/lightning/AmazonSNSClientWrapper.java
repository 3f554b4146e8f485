package com.melrario.lightning;

import android.util.Log;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;

/**
 * Push through Amazon SNS: registers this device's push token as a platform endpoint and
 * publishes to other devices' endpoints. The client is pointed at the AWS endpoint setting.
 */
class AmazonSNSClientWrapper {

    private static final String TAG = "AmazonSNSClientWrapper";

    public enum Platform { GCM }

    private final AmazonSNS snsClient;

    AmazonSNSClientWrapper(AmazonSNS snsClient_) {
        snsClient = snsClient_;
        snsClient.setEndpoint(AWSManager.getEndpoint());
    }

    /**
     * The endpoint ARN for token_ under the platform's application, whose ARN is the setting
     * melrario.sns.app.<platform>, e.g. melrario.sns.app.gcm.
     */
    String createEndpointArnForPushStuff(Platform platform_, String token_) {
        String appArn = System.getProperty("melrario.sns.app." + platform_.name().toLowerCase(),
                "arn:aws:sns:" + AWSManager.getRegion().getName() + ":" + AWSManager.getAccountID() + ":app/" + platform_.name() + "/melrario");
        String arn = snsClient.createPlatformEndpoint(new CreatePlatformEndpointRequest()
                .withPlatformApplicationArn(appArn)
                .withToken(token_)).getEndpointArn();
        Log.d(TAG, "endpoint for this device: " + arn);
        return arn;
    }

    /**
     * Throws EndpointDisabledException when SNS has disabled the endpoint; the caller re-enables
     * it and tries again.
     */
    PublishResult myPublish(String endpointARN_, String msg_) {
        return snsClient.publish(new PublishRequest().withTargetArn(endpointARN_).withMessage(msg_));
    }
}
