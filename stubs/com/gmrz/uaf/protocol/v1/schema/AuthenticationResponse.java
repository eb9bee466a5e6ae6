/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** A UAF Auth reply: the same fields as a Reg reply. */
public class AuthenticationResponse extends RegistrationResponse {
}
