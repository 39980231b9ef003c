/*
 * Lists the three states of a receiver connection.
 */
package com.baidu.carlife.service

enum class ReceiverConnection { PENDING, CONNECTED, FAILED }
