/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** A UAF Update request: the same fields as an Auth request. */
public class UpdateAuthRequest extends AuthenticationRequest {
}
