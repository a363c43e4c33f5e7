package com.welreno.androidutils.services;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

class WelreNoAuthenticationProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private static final String DEVELOPER_PROVIDER = "cognito-identity.amazonaws.com";

    public WelreNoAuthenticationProvider(String identityId, String cognitoPoolId, Regions region) {
        // The base class gets no account id; the given identity id is set directly afterwards.
        super(null, cognitoPoolId, region);
        this.identityId = identityId;
    }

    // Return the developer provider name used for the logins map

    @Override
    public String getProviderName() {
        return DEVELOPER_PROVIDER;
    }

    // Clears the token and re-applies the stored identityId

    @Override
    public String refresh() {
        // Override the existing token
        setToken(null);
        update(identityId, token);

        return token;
    }

    @Override
    public String getIdentityId(){
        return identityId;
    }

    @Override
    public void setIdentityId(String identityId){
        this.identityId=identityId;
    }

}
