package us.dorsalin.app.ui

private enum class AuthMode { SignIn, Create, Forgot }
